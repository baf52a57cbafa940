/*
 * Removes the printPromoCodeOnCashRegister property from every IikoNetSettings entity and saves
 * each entity.
 */
package resto.db.upgrade.script.v3_7;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class RemovePrintPromoCodeOnCashRegisterOptionUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> entities = dao.loadAll("IikoNetSettings");
        for (XMLEntity entity : entities) {
            // Each entity is saved on the next line whether or not it held the property.
            entity.tryDeleteProperty("printPromoCodeOnCashRegister");
            dao.update(entity);
        }
    }
}
