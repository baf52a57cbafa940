/*
 * Works through the XML DAO. If the PointOfSale list is non-empty, the script logs a line and
 * stops before touching any group. Otherwise every Group is loaded, adjusted and saved once.
 */
package resto.db.upgrade.script.v1_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/** Очищаем свойство fiscalGroupOverride у группировок, если в базе нет ни одной PointOfSale. */
public class RemoveFiscalGroupOverrideProperty extends UpgradeScript {
    @Override public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        if (!dao.loadAll("PointOfSale").isEmpty()) {
            log().info("List of PointOfSale is not empty - upgrade skipped");
            return;
        }
        for (XMLEntity group : dao.loadAll("Group")) {
            // getOrCreateProperty adds an empty fiscalGroupOverride to groups that lack one.
            // clearValue runs only when the property element has child elements, but the group is
            // updated either way.
            XMLValue prop = group.getOrCreateProperty("fiscalGroupOverride");
            if (!prop.getElement().elements().isEmpty())
                prop.clearValue();
            dao.update(group);
        }
    }
}
