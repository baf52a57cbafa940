/*
 * Migrates every stored ReplicationConfig entity to the new schedule layout and saves each one
 * back. runUpgradeScript loads the entities and hands each to two helpers that change it in
 * memory. One helper builds departmentSpecific from slaveDepartmentIds. The other renames and
 * converts fields inside replicationSchedule. A single update call then writes both changes. Each
 * step is guarded by a check for the new property, so parts that are already converted are left as
 * they are.
 */
package resto.db.upgrade.script.v7_4;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;

/**
 * Замена настроек ReplicationConfig.replicationSchedule:
 * 1) замена slaveDepartmentIds на departmentSpecific
 * 2) ReplicationSchedule.replicationInterval -> ReplicationSchedule.runPeriodInterval
 * 3) ReplicationSchedule.startUpTimeList -> ReplicationSchedule.runAtSpecifiedTimeList
 * 4) ReplicationSchedule.runWhenODClosed -> ReplicationSchedule.runWhenSessionClosed
 */
public class RefactorReplicationConfigScheduleUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        for (XMLEntity replicationConfig : getXmlDao().loadAll("ReplicationConfig")) {
            // A non-null departmentSpecific means this entity was already converted, so its
            // per-department settings are kept and not rebuilt from the old id list.
            XMLValue departmentsNewProperty = replicationConfig.tryGetProperty("departmentSpecific");
            if (departmentsNewProperty == null || departmentsNewProperty.isNull())
                convertSlaveDepartmentIdsToDepartmentSpecific(replicationConfig);

            XMLValue replicationSchedule = replicationConfig.tryGetProperty("replicationSchedule");
            // A missing or null schedule has nothing to rename, so only the department conversion
            // applies to this entity.
            if (replicationSchedule != null && !replicationSchedule.isNull())
                addAndRenameReplicationScheduleFields(replicationSchedule);

            // This runs for every entity, even when both guards skipped their work.
            getXmlDao().update(replicationConfig);
        }
    }

    /**
     * Замена ReplicationConfig.slaveDepartmentIds на departmentSpecific
     */
    private void convertSlaveDepartmentIdsToDepartmentSpecific(@NotNull XMLEntity replicationConfig) {
        XMLValue departmentsOldProperty = replicationConfig.tryGetProperty("slaveDepartmentIds");
        List<XMLValue> departmentIds;
        // A missing old list does not stop the upgrade: a warning is logged and departmentSpecific
        // becomes an empty collection.
        if (departmentsOldProperty != null && !departmentsOldProperty.isNull())
            departmentIds = departmentsOldProperty.getCollectionValue();
        else {
            log().warn.format("ReplicationConfig.slaveDepartmentIds is missing: %s", replicationConfig);
            departmentIds = new ArrayList<>();
        }

        List<XMLValue> departmentSpecifics = new ArrayList<>();
        for (XMLValue id: departmentIds) {
            // Each old department id becomes one item carrying that id, with phaseShift set to
            // null.
            XMLValue departmentSpecific = XMLValue.newEmptyValue("i");
            departmentSpecific.createProperty("departmentId").setGuidValue(id.getGuidValue());
            departmentSpecific.createProperty("phaseShift").makeNull();
            departmentSpecifics.add(departmentSpecific);
        }

        // The new collection is written before the old property is removed, so the ids are never
        // lost from the entity in memory.
        replicationConfig.getOrCreateProperty("departmentSpecific").setCollectionValue(departmentSpecifics);
        replicationConfig.tryDeleteProperty("slaveDepartmentIds");
    }

    /**
     * Обновление полей ReplicationSchedule
     */
    private void addAndRenameReplicationScheduleFields(@NotNull XMLValue replicationSchedule) {
        // The rename happens only when the new name is absent, and it requires runWhenODClosed to
        // be present in that case.
        if (replicationSchedule.tryGetProperty("runWhenSessionClosed") == null)
            replicationSchedule.getProperty("runWhenODClosed").rename("runWhenSessionClosed");

        replicationSchedule.getOrCreateProperty("runPeriodStart", XMLValue::makeNull);

        // Only an empty runPeriodInterval is filled. The old millisecond value is turned into
        // time-of-day text, or set to null when there is none.
        if (replicationSchedule.isPropertyNull("runPeriodInterval")) {
            XMLValue replicationInterval = replicationSchedule.tryGetProperty("replicationInterval");
            XMLValue runPeriodInterval = replicationSchedule.getOrCreateProperty("runPeriodInterval");
            if (replicationInterval != null && !replicationInterval.isNull()) {
                int millis = replicationInterval.getIntValue();
                // For example, 90 000 ms scaled to nanoseconds prints as "00:01:30". An interval
                // of a full day or more is outside LocalTime.ofNanoOfDay's range and throws.
                runPeriodInterval.setText(LocalTime.ofNanoOfDay(millis * DateUtils.NANOS_PER_MILLI).toString());
            } else {
                runPeriodInterval.makeNull();
            }
        }
        // The old field is removed even when runPeriodInterval already had a value and the old
        // value was not used.
        replicationSchedule.tryDeleteProperty("replicationInterval");

        if (replicationSchedule.isPropertyNull("runAtSpecifiedTimeList")) {
            // getOrCreateProperty makes sure the list exists. Each stored date is then reduced to
            // its time of day, so a date at 14:30 becomes "14:30", because LocalTime.toString
            // leaves out zero seconds.
            XMLValue property = replicationSchedule.getOrCreateProperty("startUpTimeList");
            for (XMLValue item: property.getCollectionValue()) {
                item.setText(DateUtils.toLocalDateTime(item.getDateValue()).toLocalTime().toString());
            }
            property.rename("runAtSpecifiedTimeList");
        }
    }
}
