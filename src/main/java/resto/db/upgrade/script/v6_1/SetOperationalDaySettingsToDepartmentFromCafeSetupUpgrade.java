/*
 * Gives each Department its own business-date and operational-day settings blocks. It rewrites a
 * department's business-date block when that block is missing. It rewrites the operational-day
 * block when that block is missing or still holds a dayStartTime property. Each rewrite copies the
 * matching block from the CafeSetup singleton when that block exists and the installation is not a
 * chain; otherwise it writes fixed defaults. The copy helpers read each field with its own default
 * and pass the values to the same setters the default path uses, so both paths store the same
 * layout. A department is saved only if a block was written.
 */
package resto.db.upgrade.script.v6_1;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class SetOperationalDaySettingsToDepartmentFromCafeSetupUpgrade extends UpgradeScript
{
    @NotNull
    @Override
    public String getId()
    {
        // A fixed id used instead of the inherited getId result.
        return "SetOperationalDaySettingsToDepartmentFromCafeSetupUpgrade2";
    }

    @Override
    public void runUpgradeScript() throws Exception
    {
        // These classes are forced into replication before any department changes.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Department");
            addForcedReplicationClass("CentralOffice");
            addForcedReplicationClass("CentralStore");
            addForcedReplicationClass("Corporation");
            addForcedReplicationClass("JurPerson");
            addForcedReplicationClass("OrgDevelopment");
            addForcedReplicationClass("SalePoint");
            addForcedReplicationClass("Manufacture");
        }

        final XMLEntityDao dao = getXmlDao();
        // CafeSetup may be absent; then both source blocks stay null and every department gets the
        // defaults.
        final XMLEntity cafeSetup = dao.tryLoadSingleton("CafeSetup");
        final XMLValue cafeSetupBusinessDateSettings = cafeSetup == null
            ? null : cafeSetup.tryGetProperty("businessDateSettings");
        final XMLValue cafeSetupOperationalDaySettings = cafeSetup == null
            ? null : cafeSetup.tryGetProperty("operationalDaySettings");

        for (XMLEntity department : dao.loadAll("Department")) {
            boolean needUpdate = false;

            final XMLValue departmentBusinessDate = department.tryGetProperty("businessDateSettings");
            if (departmentBusinessDate == null) {
                // Copying needs both a CafeSetup block and a non-chain installation. In a chain,
                // the defaults are written even when CafeSetup has values.
                if (cafeSetupBusinessDateSettings != null && !isChain()) {
                    copyBizSettingsToValue(department, cafeSetupBusinessDateSettings);
                    needUpdate = true;
                }
                else {
                    // Defaults: minutes 360, firstDayOfMonth 1, firstMonthOfYear 0,
                    // middleDayOfMonth 15, firstDayOfWeek 2. These are the same fallbacks
                    // copyBizSettingsToValue uses for missing fields.
                    setBizDateSettingsToValue(department, 360, 1, 0, 15, 2);
                    needUpdate = true;
                }
            }

            final XMLValue departmentOperationalDay = department.tryGetProperty("operationalDaySettings");
            // A block holding dayStartTime is treated as malformed, because the layout written
            // below holds only dayCloseTime and displayEmployee. Such a block is rewritten just
            // like a missing one.
            final boolean operDayNullOrMalformed = departmentOperationalDay == null
                || departmentOperationalDay.containsProperty("dayStartTime");
            if (operDayNullOrMalformed) {
                if (cafeSetupOperationalDaySettings != null && !isChain()) {
                    copyOpDaySettingsToValue(department, cafeSetupOperationalDaySettings);
                    needUpdate = true;
                }
                else {
                    // Defaults: close at minute 1380 with displayEmployee true, the same as
                    // copyOpDaySettingsToValue's fallbacks.
                    setOpDateSettingsToValue(department, 1380, true);
                    needUpdate = true;
                }
            }

            // Every write branch sets needUpdate, so a department is saved only when at least one
            // block was missing or malformed.
            if (needUpdate) {
                dao.update(department);
            }
        }
    }

    /**
     * Reads each business-date field from the source block, using the default for any absent
     * field, and writes the full set onto the department. For example, a source with only
     * firstDayOfMonth 5 yields 360, 5, 0, 15, 2.
     */
    private static void copyBizSettingsToValue(XMLEntity to, @NotNull XMLValue businessDateSettings)
    {
        // minutes is read only when dayStartTime exists. A missing dayStartTime and a missing
        // minutes both lead to the default 360.
        final XMLValue minutesProperty =
            businessDateSettings.tryGetProperty("dayStartTime") == null
                ? null
                : Objects.requireNonNull(businessDateSettings.tryGetProperty("dayStartTime")).tryGetProperty("minutes");
        final int startTime = (minutesProperty == null) ? 360 : minutesProperty.getIntValue();

        final XMLValue firstDayOfMonthProperty =
            businessDateSettings.tryGetProperty("firstDayOfMonth");
        final int firstDayOfMonth = (firstDayOfMonthProperty == null) ? 1 : firstDayOfMonthProperty.getIntValue();

        final XMLValue firstMonthOfYearProperty =
            businessDateSettings.tryGetProperty("firstMonthOfYear");
        final int firstMonthOfYear = (firstMonthOfYearProperty == null) ? 0 : firstMonthOfYearProperty.getIntValue();

        final XMLValue middleDayOfMonthProperty =
            businessDateSettings.tryGetProperty("middleDayOfMonth");
        final int middleDayOfMonth = (middleDayOfMonthProperty == null) ? 15 : middleDayOfMonthProperty.getIntValue();

        final XMLValue firstDayOfWeekProperty =
            businessDateSettings.tryGetProperty("firstDayOfWeek");
        final int firstDayOfWeek = (firstDayOfWeekProperty == null) ? 2 : firstDayOfWeekProperty.getIntValue();

        setBizDateSettingsToValue(to, startTime, firstDayOfMonth, firstMonthOfYear, middleDayOfMonth, firstDayOfWeek);
    }

    /**
     * Both the copy path and the default path end here, so the stored layout is the same whichever
     * source supplied the numbers.
     */
    private static void setBizDateSettingsToValue(
        XMLEntity entity, int minutes, int firstDayOfMonth, int firstMonthOfYear, int middleDayOfMonth, int firstDayOfWeek)
    {
        final XMLValue bizDate = entity.tryCreateProperty("businessDateSettings");
        bizDate.tryCreateProperty("dayStartTime").tryCreateProperty("minutes").setIntValue(minutes);
        bizDate.tryCreateProperty("firstDayOfMonth").setIntValue(firstDayOfMonth);
        bizDate.tryCreateProperty("firstMonthOfYear").setIntValue(firstMonthOfYear);
        bizDate.tryCreateProperty("middleDayOfMonth").setIntValue(middleDayOfMonth);
        bizDate.tryCreateProperty("firstDayOfWeek").setIntValue(firstDayOfWeek);
    }

    /**
     * Follows the same pattern as copyBizSettingsToValue: a missing dayCloseTime or minutes gives
     * 1380.
     */
    private static void copyOpDaySettingsToValue(XMLEntity to, @NotNull XMLValue opDateSettings)
    {
        final XMLValue minutesProperty =
            opDateSettings.tryGetProperty("dayCloseTime") == null
                ? null
                : Objects.requireNonNull(opDateSettings.tryGetProperty("dayCloseTime")).tryGetProperty("minutes");
        final int closeTime = (minutesProperty == null) ? 1380 : minutesProperty.getIntValue();

        final XMLValue displayEmployeeProperty =
            opDateSettings.tryGetProperty("displayEmployee");
        // An absent displayEmployee counts as true, while a stored false is kept.
        final boolean displayEmployee = (displayEmployeeProperty == null) || displayEmployeeProperty.getBooleanValue();

        setOpDateSettingsToValue(to, closeTime, displayEmployee);
    }

    private static void setOpDateSettingsToValue(XMLEntity entity, int closeTime, boolean displayEmployee)
    {
        final XMLValue opDate = entity.tryCreateProperty("operationalDaySettings");
        // The block is cleared before writing, unlike the business-date block. A malformed block
        // holding dayStartTime is therefore replaced rather than extended, and it no longer
        // matches the malformed check.
        opDate.clearValue();
        opDate.tryCreateProperty("dayCloseTime").tryCreateProperty("minutes").setIntValue(closeTime);
        opDate.tryCreateProperty("displayEmployee").setBooleanValue(displayEmployee);
    }
}
