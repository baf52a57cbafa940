/*
 * Creates the FrontReport template for the waiter debts report under a fixed Guid. It does nothing
 * if a report with that id exists, or if any report already has reportSource WAITER_DEBTS_REPORT.
 * The new entity gets created and modified stamps, localized name and category resources, and its
 * report source, type and requirements. It is then saved through the XML DAO.
 */
package resto.db.upgrade.script.v4_2;

import java.util.Date;
import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;

public class AddWaiterDebtsReportUpgrade extends UpgradeScript {

    public static final String RESOURCE_ID = "REPORTSOURCE_NAME_WAITER_DEBTS_REPORT";

    public static final Guid REPORT_ID = Guid.named("REPORTSOURCE_NAME_WAITER_DEBTS_REPORT");
    /**
     * These are the child element names shared by the name and categoryName properties: resource
     * ids for the default and current text, plus a custom display text.
     */
    public static final String DEFAULT_RESOURCE_ID = "defaultResourceId"; //nls ignore
    public static final String CURRENT_RESOURCE_ID = "currentResourceId"; //nls ignore
    public static final String CUSTOM_VALUE = "customValue"; //nls ignore

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        // Если отчет с таким идентификатором уже есть, скрипт не выполняется
        XMLEntity templateXmlEntity = dao.tryLoad("FrontReport", REPORT_ID);
        if (templateXmlEntity != null) {
            return;
        }

        // Если уже есть отчет с таким источником, скрипт не выполняется
        final List<XMLEntity> reports = dao.loadAll("FrontReport");
        // The second check catches a report with the same source saved under another id, so this
        // script never adds a second report with this source.
        if (reports.stream().filter(report -> "WAITER_DEBTS_REPORT".equals(report.getProperty("reportSource").getText())).count() > 0) {
            return;
        }

        // One timestamp is used for both created and modified, so the two are equal on the new
        // report.
        Date currentDate = new Date();
        templateXmlEntity = XMLEntity.newEntity("FrontReport", REPORT_ID);

        templateXmlEntity.createProperty("modified").setDateValue(currentDate);
        templateXmlEntity.createProperty("created").setDateValue(currentDate);

        XMLValue restoValueElement = templateXmlEntity.createProperty("name");
        restoValueElement.createProperty(DEFAULT_RESOURCE_ID).setStringValue(RESOURCE_ID);
        restoValueElement.createProperty(CURRENT_RESOURCE_ID).setStringValue(RESOURCE_ID);
        // The name's custom text is a fixed string, while the category's custom text comes from
        // LocalizationUtil.
        restoValueElement.createProperty(CUSTOM_VALUE).setStringValue("038 Расчет официантам"); // #nowarn

        restoValueElement = templateXmlEntity.createProperty("categoryName");
        restoValueElement.createProperty(DEFAULT_RESOURCE_ID).setStringValue("REPORT_CATEGORY_SPECIAL");
        restoValueElement.createProperty(CURRENT_RESOURCE_ID).setStringValue("REPORT_CATEGORY_SPECIAL");
        restoValueElement.createProperty(CUSTOM_VALUE).setStringValue(LocalizationUtil.getMessage("REPORT_CATEGORY_SPECIAL"));

        templateXmlEntity.createProperty("printOnCafeSessionClose").setBooleanValue(false);
        templateXmlEntity.createProperty("reportType").setStringValue("REGULAR");
        templateXmlEntity.createProperty("reportSource").setStringValue("WAITER_DEBTS_REPORT");
        templateXmlEntity.createProperty("reportRequirements").setStringValue("REQUIRES_EVENTS");

        getXmlDao().save(templateXmlEntity);
    }


}
