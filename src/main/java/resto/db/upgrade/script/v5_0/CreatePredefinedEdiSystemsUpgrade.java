/*
 * Seeds three predefined EdiSystem records into the XML entity store and links existing EDI
 * documents to one of them. runUpgradeScript loads each record by its fixed Guid with tryLoad and
 * saves a newly built entity only when the load returns null, so an existing record is never
 * overwritten. The three create methods set the same bookkeeping properties and differ only in
 * Guid, localId, localized name resource and systemType string. addEdiSystemUpgrade then adds an
 * ediSystem column to the two document tables and fills it, and on replicating installs EdiSystem
 * is added to the forced replication classes.
 */
package resto.db.upgrade.script.v5_0;

import java.util.Date;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

public class CreatePredefinedEdiSystemsUpgrade extends UpgradeScript {


    /**
     * The same PredefinedGuids value is passed to tryLoad and to newEntity, which is what lets the
     * existence check find the record a previous run created.
     */
    private static final Guid EDI_SYSTEM_INTERNAL_GUID = PredefinedGuids.EDI_SYSTEM_INTERNAL_GUID.getId();
    private static final Guid EDI_SYSTEM_KONTUR_GUID = PredefinedGuids.EDI_SYSTEM_KONTUR_GUID.getId();
    private static final Guid EDI_SYSTEM_EXTERNAL_API_GUID = PredefinedGuids.EDI_SYSTEM_EXTERNAL_API_GUID.getId();

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        // All three loads happen before any save, so each null check reflects the store as it was
        // when the script started.
        XMLEntity ediSystemInternal = dao.tryLoad(EDI_SYSTEM_INTERNAL_GUID);
        XMLEntity ediSystemKontur = dao.tryLoad(EDI_SYSTEM_KONTUR_GUID);
        XMLEntity ediSystemExternal = dao.tryLoad(EDI_SYSTEM_EXTERNAL_API_GUID);

        if (ediSystemInternal == null) {
            dao.save(createEdiSystemInternal());
        }
        if (ediSystemKontur == null) {
            dao.save(createEdiSystemKontur());
        }
        if (ediSystemExternal == null) {
            dao.save(createEdiSystemExternal());
        }

        // This runs whether or not any record was created, so documents are pointed at
        // EDI_SYSTEM_KONTUR_GUID even when all three records already existed.
        addEdiSystemUpgrade();

        if (isReplicatingRMS()) {
            addForcedReplicationClass("EdiSystem");
        }
    }

    /**
     * Both tables must exist; if either is missing, no column is added and no row is updated. The
     * column type comes from getGuidTypeName, so it matches the type this database uses for Guids.
     * Both UPDATE statements run on every pass and overwrite any ediSystem value already in the
     * matching rows.
     */
    private void addEdiSystemUpgrade() {
        if (DBUtil.tableExists(getConnection(), "IncomingInvoice")
                && DBUtil.tableExists(getConnection(), "EdiOrderDocument")) {
            String guidTypeName = DBUtil.getGuidTypeName(getConnection());
            DBUtil.createColumnIfNotExists(getConnection(), "IncomingInvoice", "ediSystem", guidTypeName);
            DBUtil.createColumnIfNotExists(getConnection(), "EdiOrderDocument", "ediSystem", guidTypeName);

            // Only invoices whose dtype is 'EDI' are tagged; invoices of other dtypes are left
            // unchanged.
            new QueryBuilder("UPDATE IncomingInvoice SET ediSystem = ? WHERE dtype = 'EDI'",
                    EDI_SYSTEM_KONTUR_GUID).execute(getConnection());

            // There is no WHERE clause, so every EdiOrderDocument row gets EDI_SYSTEM_KONTUR_GUID.
            new QueryBuilder("UPDATE EdiOrderDocument SET ediSystem = ?", EDI_SYSTEM_KONTUR_GUID)
                    .execute(getConnection());
        }
    }

    /**
     * Builds the internal record with revision 0, deleted false, created set to the current time,
     * localId 2 and systemType INTERNAL_EDI_SYSTEM. The name is stored as a localizable property
     * that holds both the message resolved at this moment and its resource id.
     */
    private static XMLEntity createEdiSystemInternal() {
        XMLEntity entity = XMLEntity.newEntity("EdiSystem", EDI_SYSTEM_INTERNAL_GUID);

        entity.createProperty("revision").setIntValue(0);
        entity.createProperty("lastModifyNode").makeNull();
        entity.createProperty("deleted").setBooleanValue(false);
        entity.createProperty("modified").makeNull();
        entity.createProperty("created").setDateValue(new Date());
        entity.createProperty("deletedDate").makeNull();
        entity.createProperty("userCreatedId").makeNull();
        entity.createProperty("userModifiedId").makeNull();
        entity.createProperty("localId").setIntValue(2);

        entity.createOrUpdateLocalizableProperty("name",
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_EdiSystemNameInternalDefault),
                RestoDbSetupResources.DbSetup_EdiSystemNameInternalDefault.getResId());
        entity.createProperty("systemType").setStringValue("INTERNAL_EDI_SYSTEM");

        return entity;
    }

    /**
     * Same layout as the internal record, except that created is left null instead of stamped,
     * localId is 3 and systemType is KONTUR_EDI_SYSTEM.
     */
    private static XMLEntity createEdiSystemKontur() {
        XMLEntity entity = XMLEntity.newEntity("EdiSystem", EDI_SYSTEM_KONTUR_GUID);

        entity.createProperty("revision").setIntValue(0);
        entity.createProperty("lastModifyNode").makeNull();
        entity.createProperty("deleted").setBooleanValue(false);
        entity.createProperty("modified").makeNull();
        entity.createProperty("created").makeNull();
        entity.createProperty("deletedDate").makeNull();
        entity.createProperty("userCreatedId").makeNull();
        entity.createProperty("userModifiedId").makeNull();
        entity.createProperty("localId").setIntValue(3);

        entity.createOrUpdateLocalizableProperty("name",
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_EdiSystemNameKonturDefault),
                RestoDbSetupResources.DbSetup_EdiSystemNameKonturDefault.getResId());
        entity.createProperty("systemType").setStringValue("KONTUR_EDI_SYSTEM");

        return entity;
    }

    /**
     * Same layout again, with created null, localId 4 and systemType EXTERNAL_EDI_SYSTEM. The
     * localIds 2, 3 and 4 are distinct, so each of the three predefined records carries its own.
     */
    private static XMLEntity createEdiSystemExternal() {
        XMLEntity entity = XMLEntity.newEntity("EdiSystem", EDI_SYSTEM_EXTERNAL_API_GUID);

        entity.createProperty("revision").setIntValue(0);
        entity.createProperty("lastModifyNode").makeNull();
        entity.createProperty("deleted").setBooleanValue(false);
        entity.createProperty("modified").makeNull();
        entity.createProperty("created").makeNull();
        entity.createProperty("deletedDate").makeNull();
        entity.createProperty("userCreatedId").makeNull();
        entity.createProperty("userModifiedId").makeNull();
        entity.createProperty("localId").setIntValue(4);

        entity.createOrUpdateLocalizableProperty("name",
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_EdiSystemNameExternalApiDefault),
                RestoDbSetupResources.DbSetup_EdiSystemNameExternalApiDefault.getResId());
        entity.createProperty("systemType").setStringValue("EXTERNAL_EDI_SYSTEM");

        return entity;
    }
}
