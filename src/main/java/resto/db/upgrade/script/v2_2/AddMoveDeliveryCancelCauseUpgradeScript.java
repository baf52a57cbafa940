/*
 * Ensures the predefined DeliveryCancelCause with the DELIVERY_CANCEL_CAUSE_MOVE id exists. If it
 * is absent, the script creates it as a system record with a fixed name.
 */
package resto.db.upgrade.script.v2_2;

import java.util.Date;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddMoveDeliveryCancelCauseUpgradeScript extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity entity = dao.tryLoad("DeliveryCancelCause", PredefinedGuids.DELIVERY_CANCEL_CAUSE_MOVE.getId());
        // An existing record is left exactly as found, so a rerun changes nothing.
        if (entity != null) {
            return;
        }

        entity = XMLEntity.newEntity("DeliveryCancelCause", PredefinedGuids.DELIVERY_CANCEL_CAUSE_MOVE.getId());
        // One Date is shared so created and modified hold the same instant.
        Date t = new Date();
        entity.createProperty("modified").setDateValue(t);
        entity.createProperty("created").setDateValue(t);
        entity.createProperty("system").setBooleanValue(true);
        entity.createProperty("name").setStringValue("Перенос на другую точку");
        dao.save(entity);
    }

}
