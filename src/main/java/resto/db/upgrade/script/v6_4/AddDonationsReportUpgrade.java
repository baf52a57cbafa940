/*
 * Adds one FrontReport template for the donations report, filed under the cash register category
 * and marked as a regular report that requires events. Nothing is created if such a report already
 * exists, whether it is found by its fixed id or by its report source.
 */
package resto.db.upgrade.script.v6_4;

import java.util.Date;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

public class AddDonationsReportUpgrade extends UpgradeScript {

    public static final String RESOURCE_ID = "REPORTSOURCE_NAME_DONATIONS_REPORT";
    public static final String REPORT_SOURCE = "DONATIONS_REPORT";
    public static final Guid REPORT_ID = Guid.named(RESOURCE_ID);

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = getXmlDao();

        // The first guard catches a report saved earlier under this class's own id.
        if (xmlDao.tryLoad("FrontReport", REPORT_ID) != null)
            return;

        // The second guard catches a report with the DONATIONS_REPORT source saved under any other
        // id, so a copy is never added next to it.
        if (xmlDao.loadAll("FrontReport").stream()
                .filter(r -> REPORT_SOURCE.equals(r.getProperty("reportSource").getText()))
                .count() > 0)
            return;

        // A single timestamp is used for both modified and created, so the new template starts
        // with equal values.
        Date creationDate = new Date();

        XMLEntity reportTemplate = XMLEntity.newEntity("FrontReport", REPORT_ID);
        reportTemplate.createProperty("modified").setDateValue(creationDate);
        reportTemplate.createProperty("created").setDateValue(creationDate);
        // The name and category are stored as localized text together with the resource key that
        // produced them.
        reportTemplate.createOrUpdateLocalizableProperty("name",
                LocalizationUtil.getMessage(RESOURCE_ID), RESOURCE_ID);
        reportTemplate.createOrUpdateLocalizableProperty("categoryName",
                LocalizationUtil.getMessage(RestoServerResources.REPORT_CATEGORY_CASH_REGISTER), RestoServerResources.REPORT_CATEGORY_CASH_REGISTER.getResId());
        reportTemplate.createProperty("reportType")
            .setStringValue("REGULAR");
        reportTemplate.createProperty("reportSource").setStringValue(REPORT_SOURCE);
        reportTemplate.createProperty("reportRequirements")
            .setStringValue("REQUIRES_EVENTS");

        getXmlDao().save(reportTemplate);
    }

}
