/*
 * Moves calendar settings onto the Corporation singleton. It writes a dateFormatSettings block
 * whose week rules come from a Calendar for the locale that LocaleAccessor returns, and whose
 * other fields are fixed. It then removes the old week and month fields from businessDateSettings
 * in CafeSetup and in Department entities. On a replicating database, Corporation and the
 * department classes are first marked for forced replication. Each entity is changed through the
 * one XML DAO and saved right after its own edits, and a missing singleton or settings block is
 * skipped.
 */
package resto.db.upgrade.script.v8_0;

import java.util.Calendar;
import java.util.Locale;

import resto.core.RestoServiceLocator;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocaleAccessor;

public class AddCorporationDateFormatSettingsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // The classes registered here are the ones edited below: Corporation gains settings, while
        // Department and the other listed classes lose fields.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Corporation");

            addForcedReplicationClass("Department");
            addForcedReplicationClass("CentralOffice");
            addForcedReplicationClass("CentralStore");
            addForcedReplicationClass("OrgDevelopment");
            addForcedReplicationClass("SalePoint");
            addForcedReplicationClass("Manufacture");
        }

        XMLEntityDao dao = getXmlDao();
        createDateFormatSettings(dao);
        cleanCafeSetup(dao);
        cleanDepartmentEntites(dao);
    }

    private static void createDateFormatSettings(XMLEntityDao dao) {
        XMLEntity corporation = dao.tryLoadSingleton("Corporation");
        if (corporation == null) return;

        XMLValue dateFormatSettings = corporation.tryCreateProperty("dateFormatSettings");

        XMLValue firstDayOfWeek = dateFormatSettings.tryCreateProperty("firstDayOfWeek");
        // The result depends on the configured locale, and the same Calendar supplies both week
        // rules written below.
        Locale defaultLocale = RestoServiceLocator.get(LocaleAccessor.class).getLocale();

        Calendar calendar = Calendar.getInstance(defaultLocale);
        String firstDayOfWeekValue;
        // Calendar's int constants become upper-case names, so a locale whose week starts on
        // Calendar.SUNDAY stores "SUNDAY".
        switch (calendar.getFirstDayOfWeek()) {
            case Calendar.SUNDAY: firstDayOfWeekValue = "SUNDAY"; break;
            case Calendar.MONDAY: firstDayOfWeekValue = "MONDAY"; break;
            case Calendar.TUESDAY: firstDayOfWeekValue = "TUESDAY"; break;
            case Calendar.WEDNESDAY: firstDayOfWeekValue = "WEDNESDAY"; break;
            case Calendar.THURSDAY: firstDayOfWeekValue = "THURSDAY"; break;
            case Calendar.FRIDAY: firstDayOfWeekValue = "FRIDAY"; break;
            case Calendar.SATURDAY: firstDayOfWeekValue = "SATURDAY"; break;
            // Covers any value outside the seven constants by storing MONDAY.
            default: firstDayOfWeekValue = "MONDAY";
        }
        firstDayOfWeek.setStringValue(firstDayOfWeekValue);

        XMLValue minimalDaysInFirstWeek = dateFormatSettings.tryCreateProperty("minimalDaysInFirstWeek");
        minimalDaysInFirstWeek.setIntValue(calendar.getMinimalDaysInFirstWeek());

        // Unlike the week rules, these three values do not depend on the locale: 1, 0 and 15 are
        // stored as given.
        XMLValue firstDayOfMonth = dateFormatSettings.tryCreateProperty("firstDayOfMonth");
        firstDayOfMonth.setIntValue(1);

        XMLValue firstMonthOfYear = dateFormatSettings.tryCreateProperty("firstMonthOfYear");
        firstMonthOfYear.setIntValue(0);

        XMLValue middleDayOfMonth = dateFormatSettings.tryCreateProperty("middleDayOfMonth");
        middleDayOfMonth.setIntValue(15);

        // Nothing is written when no Corporation exists, because the method has already returned.
        dao.update(corporation);
    }

    private static void cleanCafeSetup(XMLEntityDao dao) {
        XMLEntity cafeSetup = dao.tryLoadSingleton("CafeSetup");
        if (cafeSetup == null) return;

        cleanEntity(dao, cafeSetup);

    }

    private static void cleanDepartmentEntites(XMLEntityDao dao) {
        String [] parentClasses = { "CentralOffice", "CentralStore", "Manufacture"};

        // Each Department returned for the given parent class names is cleaned and saved on its
        // own.
        for (XMLEntity department : dao.iterateAll("Department", parentClasses))
            cleanEntity(dao, department);
    }

    /**
     * Returns before saving when businessDateSettings is absent, so such entities are not
     * rewritten.
     */
    private static void cleanEntity(XMLEntityDao dao, XMLEntity entity) {
        XMLValue businessDateSettings = entity.tryGetProperty("businessDateSettings");
        if (businessDateSettings == null) return;

        // Both spellings are deleted so that data stored with either casing loses the field.
        businessDateSettings.tryDeleteProperty("firstDayofWeek");
        businessDateSettings.tryDeleteProperty("firstDayOfWeek");
        businessDateSettings.tryDeleteProperty("firstDayOfMonth");
        businessDateSettings.tryDeleteProperty("firstMonthOfYear");
        businessDateSettings.tryDeleteProperty("middleDayOfMonth");

        dao.update(entity);
    }
}
