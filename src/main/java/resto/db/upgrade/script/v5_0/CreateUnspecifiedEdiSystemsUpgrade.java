/*
 * Adds the predefined EdiSystem record keyed by EDI_SYSTEM_UNSPECIFIED_API_GUID when tryLoad finds
 * none, and leaves an existing record unchanged. On replicating installs it also forces EdiSystem
 * replication. The record is built the same way as the other predefined EdiSystem records, with
 * localId 5, created stamped with the current time and systemType UNSPECIFIED_EDI_SYSTEM.
 */
package resto.db.upgrade.script.v5_0;

import java.util.Date;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

public class CreateUnspecifiedEdiSystemsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        XMLEntity ediSystemUnspecified = dao.tryLoad(PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());

        if (ediSystemUnspecified == null) {
            dao.save(createEdiSystemUnspecified());
        }

        if (isReplicatingRMS()) {
            addForcedReplicationClass("EdiSystem");
        }
    }

    /**
     * newEntity receives the same Guid that runUpgradeScript checks with tryLoad, so a second run
     * finds this record and skips the save. The name keeps both the message resolved now and its
     * resource id.
     */
    private static XMLEntity createEdiSystemUnspecified() {
        XMLEntity entity = XMLEntity.newEntity("EdiSystem", PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());

        entity.createProperty("revision").setIntValue(0);
        entity.createProperty("lastModifyNode").makeNull();
        entity.createProperty("deleted").setBooleanValue(false);
        entity.createProperty("modified").makeNull();
        entity.createProperty("created").setDateValue(new Date());
        entity.createProperty("deletedDate").makeNull();
        entity.createProperty("userCreatedId").makeNull();
        entity.createProperty("userModifiedId").makeNull();
        entity.createProperty("localId").setIntValue(5);

        entity.createOrUpdateLocalizableProperty("name",
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_EdiSystemNameUnspecifiedApiDefault),
                RestoDbSetupResources.DbSetup_EdiSystemNameUnspecifiedApiDefault.getResId());
        entity.createProperty("systemType").setStringValue("UNSPECIFIED_EDI_SYSTEM");

        return entity;
    }

}
