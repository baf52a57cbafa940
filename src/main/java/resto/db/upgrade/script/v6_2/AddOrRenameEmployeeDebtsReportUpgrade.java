/*
 * Replaces waiter-debt front reports with one employee-debt front report. If any FrontReport
 * already has source EMPLOYEE_DEBTS_REPORT, the script stops, so a second run adds no duplicate.
 * Otherwise it deletes every FrontReport whose source is WAITER_DEBTS_REPORT. It then builds a new
 * report under a fresh Guid and saves it.
 */
package resto.db.upgrade.script.v6_2;

import java.util.Date;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

public class AddOrRenameEmployeeDebtsReportUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        long countNewReport = dao.loadAll("FrontReport").stream()
                .filter(report -> "EMPLOYEE_DEBTS_REPORT".equals(report.getProperty("reportSource").getText()))
                .count();

        if (countNewReport > 0) {
            return;
        }

        // FrontReport is loaded a second time. Deleting happens only when no employee-debt report
        // exists, so the old reports are never removed without a replacement.
        dao.loadAll("FrontReport").stream()
                .filter(report -> "WAITER_DEBTS_REPORT".equals(report.getProperty("reportSource").getText()))
                .forEach(dao::delete);

        // A single timestamp feeds both created and modified, so they start out equal.
        Date creationDate = new Date();

        XMLEntity reportTemplate = XMLEntity.newEntity("FrontReport", Guid.next());
        reportTemplate.createProperty("modified").setDateValue(creationDate);
        reportTemplate.createProperty("created").setDateValue(creationDate);
        // The name and category are stored as localized text together with their resource keys,
        // and the report is not printed on session close.
        reportTemplate.createOrUpdateLocalizableProperty("name", LocalizationUtil.getMessage("REPORTSOURCE_NAME_EMPLOYEE_DEBTS_REPORT"), "REPORTSOURCE_NAME_EMPLOYEE_DEBTS_REPORT");
        reportTemplate.createOrUpdateLocalizableProperty("categoryName", LocalizationUtil.getMessage(RestoServerResources.REPORT_CATEGORY_SPECIAL), RestoServerResources.REPORT_CATEGORY_SPECIAL.getResId());
        reportTemplate.createProperty("printOnCafeSessionClose").setBooleanValue(false);
        reportTemplate.createProperty("reportType").setStringValue("REGULAR");
        reportTemplate.createProperty("reportSource").setStringValue("EMPLOYEE_DEBTS_REPORT");
        reportTemplate.createProperty("reportRequirements").setStringValue("REQUIRES_EVENTS");

        getXmlDao().save(reportTemplate);
    }
}
