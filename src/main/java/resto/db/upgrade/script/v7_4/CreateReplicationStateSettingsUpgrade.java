/*
 * Creates the ReplicationStateSettings singleton from the existing ReplicationState by turning its
 * remoteRMSToForce collection into a departmentsToReplicateNow map. Each department id becomes a
 * key whose value holds the current date, CafeSetup's system user and a localized comment. The
 * settings are saved before remoteRMSToForce is deleted, and the script stops early if settings
 * already exist or ReplicationState is absent.
 */
package resto.db.upgrade.script.v7_4;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

public class CreateReplicationStateSettingsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntity replicationStateSettings = getXmlDao().tryLoadSingleton("ReplicationStateSettings");
        // Existing settings make the script a no-op, so a rerun creates no second entity.
        if (replicationStateSettings != null) {
            log().info.format("ReplicationStateSettings already exists: %s", replicationStateSettings);
            return;
        }

        XMLEntity replicationState = getXmlDao().tryLoadSingleton("ReplicationState");
        if (replicationState == null) {
            log().info.format("No need for ReplicationStateSettings as there is no ReplicationState");
            return;
        }

        // A missing remoteRMSToForce gives an empty map, and ReplicationState is then left
        // unsaved.
        XMLValue remoteRMSToForce = replicationState.tryGetProperty("remoteRMSToForce");
        Map<XMLValue, XMLValue> departmentsMap = remoteRMSToForce == null
                ? Collections.emptyMap()
                : convertDepartmentsMap(remoteRMSToForce);

        replicationStateSettings = newReplicationStateSettings(departmentsMap);
        getXmlDao().save(replicationStateSettings);

        // The delete runs only after the save, so the department ids are stored in the new entity
        // before they are removed from the old one.
        if (remoteRMSToForce != null) {
            remoteRMSToForce.deleteFromParent();
            getXmlDao().update(replicationState);
        }
    }

    @NotNull
    private XMLEntity newReplicationStateSettings(@NotNull Map<XMLValue, XMLValue> departmentsMap) {
        // The entity gets a new Guid, null audit users and deletion date, deleted false, creation
        // and modification times of now, localId 1 and schedules allowed.
        XMLEntity replicationStateSettings = XMLEntity.newEntity("ReplicationStateSettings", Guid.next());
        replicationStateSettings.createProperty("lastModifyNode").makeNull();
        replicationStateSettings.createProperty("deleted").setBooleanValue(false);
        replicationStateSettings.createProperty("modified").setDateValue(new Date());
        replicationStateSettings.createProperty("created").setDateValue(new Date());
        replicationStateSettings.createProperty("deletedDate").makeNull();
        replicationStateSettings.createProperty("userCreatedId").makeNull();
        replicationStateSettings.createProperty("userModifiedId").makeNull();
        replicationStateSettings.createProperty("localId").setIntValue(1);
        replicationStateSettings.createProperty("allowSchedules").setBooleanValue(true);
        replicationStateSettings.createProperty("departmentsToReplicateNow").setMapValue(departmentsMap);
        return replicationStateSettings;
    }

    @NotNull
    private Map<XMLValue, XMLValue> convertDepartmentsMap(@NotNull XMLValue remoteRMSToForce) {
        // One Date is shared by all entries. CafeSetup is read only when remoteRMSToForce exists,
        // and a null systemUser stops the upgrade with a NullPointerException.
        Date date = new Date();
        Guid systemUserId = getXmlDao()
                .loadSingleton("CafeSetup")
                .getProperty("systemUser").getGuidValue();
        Objects.requireNonNull(systemUserId, "CafeSetup.systemUser is null");

        Map<XMLValue, XMLValue> departmentsMap = new LinkedHashMap<>();
        // The LinkedHashMap keeps the collection's order of department ids.
        for (XMLValue departmentIdItemValue : remoteRMSToForce.getCollectionValue()) {
            departmentsMap.put(departmentIdItemValue, newOperationInfoCommented(date, systemUserId));
        }
        return departmentsMap;
    }

    @NotNull
    private XMLValue newOperationInfoCommented(@NotNull Date date, @NotNull Guid user) {
        // Each department gets its own value object, built with the element name v.
        XMLValue operationInfoCommented = XMLValue.newEmptyValue("v");
        operationInfoCommented.createProperty("date").setDateValue(date);
        operationInfoCommented.createProperty("user").setGuidValue(user);
        operationInfoCommented.createProperty("comment").setStringValue(
                LocalizationUtil.getMessage(RestoServerResources.ReplicationNow_AdminActionBeforeUpgrade)
        );
        return operationInfoCommented;
    }
}
