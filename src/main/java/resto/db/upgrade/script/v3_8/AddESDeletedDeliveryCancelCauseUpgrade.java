/*
 * Gives each DeliveryCancelCause entity that lacks a reserved property the value false. It then
 * creates the predefined ES-deleted cancel cause if no entity with its id exists. The new cause
 * gets a localized name and is flagged both system and reserved, unlike the backfilled causes.
 */
package resto.db.upgrade.script.v3_8;

import java.util.List;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

public class AddESDeletedDeliveryCancelCauseUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> cancelCauses = dao.loadAll("DeliveryCancelCause");
        for (XMLEntity cause : cancelCauses) {
            // Only causes missing the property are changed and written back, so a value that is
            // already set is kept and no update is issued.
            if (!cause.hasProperty("reserved")) {
                cause.createProperty("reserved").setBooleanValue(false);
                dao.update(cause);
            }
        }
        Guid esDeletedGuid = PredefinedGuids.DELIVERY_CANCEL_CAUSE_ES_DELETED.getId();
        // Looking the cause up by type and predefined id makes a rerun skip creation once the
        // entity exists.
        if (dao.tryLoad("DeliveryCancelCause", esDeletedGuid) == null) {
            XMLEntity esDeleted = XMLEntity.newEntity("DeliveryCancelCause", esDeletedGuid);
            esDeleted.createProperty("name").setStringValue(
                    LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_es_deleted_delivery_cancel_cause));
            esDeleted.createProperty("system").setBooleanValue(true);
            esDeleted.createProperty("reserved").setBooleanValue(true);
            dao.save(esDeleted);
        }

    }
}
