/*
 * Creates the FrontReport entity for the EGAIS product unseal report, unless one with the same id
 * already exists. The id is derived by Guid.named from the resource key, so every run computes the
 * same id and the existence check works. The new entity gets creation timestamps, a localized name
 * and category, and fixed type, source and requirement values.
 */
package resto.db.upgrade.script.v4_5;

import java.util.Date;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.localization.LocalizationUtil;

/**
 * Добавляет отчёт о вскрытии алкогольной продукции ЕГАИС.
 */
public class AddEgaisProductUnsealReportUpgrade extends UpgradeScript {

    /**
     * The key serves both as the seed for REPORT_ID and as the localization key of the name.
     */
    public static final String RESOURCE_ID = "REPORTSOURCE_NAME_EGAIS_PRODUCT_UNSEAL_REPORT";
    public static final String CATEGORY_ID = "REPORT_CATEGORY_SPECIAL";
    /**
     * Because the id is derived from RESOURCE_ID, changing that key yields a new id, and the
     * existence check would then miss a report already stored.
     */
    public static final Guid REPORT_ID =
            Guid.named(AddEgaisProductUnsealReportUpgrade.RESOURCE_ID);

    @Override
    public void runUpgradeScript() throws Exception {

        // Если этот отчет уже есть в базе:
        final XMLEntityDao dao = getXmlDao();
        if (dao.tryLoad("FrontReport", REPORT_ID) != null) {
            return;
        }

        // A single Date instance makes modified equal created.
        final Date creationDate = new Date();
        final XMLEntity reportTemplate = XMLEntity.newEntity("FrontReport", REPORT_ID);
        reportTemplate.createProperty("modified").setDateValue(creationDate);
        reportTemplate.createProperty("created").setDateValue(creationDate);
        // Stores the message resolved now together with its resource key.
        reportTemplate.createOrUpdateLocalizableProperty(
            "name", LocalizationUtil.getMessage(RESOURCE_ID), RESOURCE_ID
        );
        reportTemplate.createOrUpdateLocalizableProperty(
            "categoryName", LocalizationUtil.getMessage(CATEGORY_ID), CATEGORY_ID
        );
        reportTemplate.createProperty("reportType").setStringValue("REGULAR");
        reportTemplate.createProperty("reportSource").setStringValue("EGAIS_PRODUCT_UNSEAL_REPORT");
        reportTemplate.createProperty("reportRequirements").setStringValue("REQUIRES_ORDERS");

        // The entity is new, so save is used rather than update.
        getXmlDao().save(reportTemplate);
    }
}
