/*
 * Strips obsolete fields from stored production data in three steps, run in order by
 * runUpgradeScript. First, each ProductionOrderBlank XML entity has six properties removed from
 * every blank item in every tab. Then two columns each are dropped from the ProductionOrderItem
 * and PreparedRegisterItem tables through DBUtil.dropColumnIfExists.
 */
package resto.db.upgrade.script.v1_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Исправляет структуру ProductionOrderBlank, удалив лишние поля
 */
public class DeleteObsoleteFieldsFromProduction extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        deleteObsoleteFieldsFromProductionOrderBlankItem();
        deleteObsoleteFieldsFromProductionOrderItem();
        deleteObsoleteFieldsFromPreparedRegisterItem();
    }

    private void deleteObsoleteFieldsFromProductionOrderBlankItem(){
        XMLEntityDao xmlDao = getXmlDao();
        for (XMLEntity xmlEntity : xmlDao.loadAll("ProductionOrderBlank")) {
            // blankTabs and blankItems are read with getProperty rather than tryGetProperty, so
            // each blank is expected to have them, unlike the item fields below.
            for(XMLValue blankTab : xmlEntity.getProperty("blankTabs").getCollectionValue()){
                for(XMLValue blankItem : blankTab.getProperty("blankItems").getCollectionValue()){
                    deleteFromParentIfNotNull(blankItem, "name");
                    deleteFromParentIfNotNull(blankItem, "groupName");
                    deleteFromParentIfNotNull(blankItem, "level");
                    deleteFromParentIfNotNull(blankItem, "periodShowMode");
                    deleteFromParentIfNotNull(blankItem, "periodModeParams");
                    deleteFromParentIfNotNull(blankItem, "showByWeekDay");
                }
            }
            // Each blank is saved once, after all of its items have been edited, even when nothing
            // was removed from it.
            xmlDao.saveOrUpdate(xmlEntity);
        }
    }

    /**
     * Goes through tryGetProperty, so an item that lacks the property is skipped instead of
     * failing. A second run over already cleaned items therefore changes nothing.
     */
    private void deleteFromParentIfNotNull(XMLValue parent, String propName){
        XMLValue xmlValue = parent.tryGetProperty(propName);
        if(xmlValue != null){
            xmlValue.deleteFromParent();
        }
    }

    private void deleteObsoleteFieldsFromProductionOrderItem(){
        DBUtil.dropColumnIfExists(getConnection(), "ProductionOrderItem", "level");
        DBUtil.dropColumnIfExists(getConnection(), "ProductionOrderItem", "groupName");
    }

    private void deleteObsoleteFieldsFromPreparedRegisterItem(){
        DBUtil.dropColumnIfExists(getConnection(), "PreparedRegisterItem", "storeFrom");
        DBUtil.dropColumnIfExists(getConnection(), "PreparedRegisterItem", "workshop");
    }
}
