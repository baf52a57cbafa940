/*
 * Removes production order items that have no product. ProductionOrderItem rows with a null
 * product are deleted by SQL. In each ProductionOrderBlank entity, every blank item whose product
 * property is missing or null is detached from its tab, and then the entity is saved.
 */
package resto.db.upgrade.script.v1_5;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class DeleteGroupsAndDelimetersFromProduction extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        deleteFromProductionOrderItems();

        deleteFromProductionOrderBlankItems();
    }

    private void deleteFromProductionOrderItems() {
        executeUpdate("delete from ProductionOrderItem where product is null");
    }

    private void deleteFromProductionOrderBlankItems() {
        XMLEntityDao xmlDao = getXmlDao();
        for (XMLEntity xmlEntity : xmlDao.loadAll("ProductionOrderBlank", new String[]{})) {
            for (XMLValue blankTab : xmlEntity.getProperty("blankTabs").getCollectionValue()) {
                for (XMLValue blankItem : blankTab.getProperty("blankItems").getCollectionValue()) {
                    XMLValue value = blankItem.tryGetProperty("product");
                    // An absent product property and an explicit null value are treated the same;
                    // either way the item is removed.
                    if (value == null || value.isNull())
                        blankItem.deleteFromParent();
                }
            }
            // Each blank is saved even when none of its items were removed.
            xmlDao.saveOrUpdate(xmlEntity);
        }
    }
}
