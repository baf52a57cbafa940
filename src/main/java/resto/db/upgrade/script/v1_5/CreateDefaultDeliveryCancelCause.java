/*
 * Creates a default delivery cancel cause under a predefined id with a fixed name, but only when
 * no cause that is not deleted exists.
 */
package resto.db.upgrade.script.v1_5;

import java.util.List;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreateDefaultDeliveryCancelCause extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> causes = dao.loadAll("DeliveryCancelCause", new String[]{});
        boolean isCauseExists = false;
        // Deleted causes do not count, so a database holding only deleted causes still gets the
        // default. The loop stops at the first live cause.
        for (XMLEntity cause : causes) {
            if (!cause.isDeleted()) {
                isCauseExists = true;
                break;
            }
        }
        if (!isCauseExists) {
            XMLEntity cause = XMLEntity.newEntity("DeliveryCancelCause", PredefinedGuids.DELIVERY_CANCEL_CAUSE_DEFAULT.getId());
            cause.createProperty("name").setStringValue("Отказ клиента");
            dao.save(cause);
        }
    }
}
