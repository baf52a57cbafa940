/*
 * Moves the per-report "print on session close" flags out of the CafeSetup singleton and into
 * separate FrontReport entities. runUpgradeScript reads the old reports map from cafeSessionSetup,
 * or from closeCafeSessionSetup when the first is absent. It turns each old key into a report
 * source through the first lookup table, removes the old map and saves CafeSetup. It then creates
 * one FrontReport for each source in the category table, taking each source's type and
 * requirements from the other two static tables. createReportTemplate builds and saves each
 * entity.
 */
package resto.db.upgrade.script.v3_7;

import java.util.HashMap;
import java.util.Map;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;

/**
 * По умолчанию создает записи FrontReport, основываясь на существующих настройках 
 * (CloseCafeSessionSetup) или (CafeSessionSetup).
 */
public class AddDefaultFrontReports extends UpgradeScript {
    /**
     * Works in two phases whose order matters: the flags must be collected from the old settings
     * before the creation loop reads them, or every new FrontReport would get false.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        // Считываем настройки отчетов при закрытии смены
        Map<String, String> cafeSessionCloseReportsToReportSource = createCafeSessionCloseReportsToReportSourceMap();
        // Keyed by the new report source, not by the old key. Two pairs of old keys share one
        // source (SALES_BY_WAITERS and SALES_BY_WAITER_SERVER, SESSION_SALES and SESSION_EXPENSE),
        // so within each pair the entry visited later overwrites the flag of the earlier one.
        Map<String, Boolean> reportSourceToPrintOnCafeSessionCloseFlag = new HashMap<String, Boolean>();
        XMLEntityDao dao = getXmlDao();
        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        // tryGetProperty returns null when the property is absent. closeCafeSessionSetup is read
        // only when cafeSessionSetup is missing, so if both exist only cafeSessionSetup's reports
        // are converted and removed.
        XMLValue cafeSessionSetup = cafeSetup.tryGetProperty("cafeSessionSetup");
        if (cafeSessionSetup == null) {
            cafeSessionSetup = cafeSetup.tryGetProperty("closeCafeSessionSetup");
        }
        // With neither node, or with no reports child, nothing is deleted or saved here, and every
        // FrontReport created below gets printOnCafeSessionClose=false.
        if (cafeSessionSetup != null) {
            XMLValue reports = cafeSessionSetup.tryGetProperty("reports");
            if (reports != null) {
                // Конвертируем настройки в формат для дальнейшей обработки 
                for (Map.Entry<XMLValue, XMLValue> entry : reports.getMapValue().entrySet()) {
                    String cafeSessionCloseReport = entry.getKey().getStringValue();
                    // An old key that is not in the table yields null here, and its flag is then
                    // stored under a null key that the creation loop never looks up, so that
                    // setting is not carried over.
                    String reportSource = cafeSessionCloseReportsToReportSource.get(cafeSessionCloseReport);
                    // Example: an old entry DISH_SALES=true becomes DISH_EXPENSE_SERVER_REPORT ->
                    // true in the new map.
                    boolean printOnCafeSessionClose = entry.getValue().getBooleanValue();
                    reportSourceToPrintOnCafeSessionCloseFlag.put(reportSource, printOnCafeSessionClose);
                }

                // Удаляем настройки CafeSessionSetup.Reports (CloseCafeSessionSetup.Reports).
                reports.deleteFromParent();
                // CafeSetup is saved without its reports node before any FrontReport is created.
                dao.update(cafeSetup);
            }
        }
        
        // Формируем мета-информацию по типам отчетов
        Map<String, String> reportSourceToDefaultCategoryName = createReportSourceToDefaultCategoryNameMap();
        // The type and requirements tables have the same 32 keys as the category table, so every
        // lookup in the loop below finds a value.
        Map<String, String> reportSourceToReportType = createReportSourceToReportTypeMap();
        Map<String, String> reportSourceToReportRequirements = createReportSourceToReportRequirementsMap();
        
        // Создаем записи FrontReport
        for (Map.Entry<String, String> entry : reportSourceToDefaultCategoryName.entrySet()) {
            String reportSource = entry.getKey();
            String categoryName = entry.getValue();
            // Defaults to false for sources that have no old flag. Example: if the old map held
            // only X=true, X_REPORT is created with true and the other 31 sources with false.
            Boolean printOnCafeSessionClose = false;
            if (reportSourceToPrintOnCafeSessionCloseFlag.containsKey(reportSource)) {
                printOnCafeSessionClose = reportSourceToPrintOnCafeSessionCloseFlag.get(reportSource);
            }
            String reportType = reportSourceToReportType.get(reportSource);
            String reportRequirements = reportSourceToReportRequirements.get(reportSource);

            createReportTemplate(reportSource, categoryName, printOnCafeSessionClose, reportType, reportRequirements);
        }
    }
    
    /**
     * Создает новую запись FrontReport и сохраняет в БД.
     * 
     * @param reportSource
     * @param categoryName
     * @param printOnCafeSessionClose
     * @param reportType
     * @param reportRequirements
     */
    private void createReportTemplate(
        String reportSource, 
        String categoryName, 
        Boolean printOnCafeSessionClose,
        String reportType,
        String reportRequirements) 
    {
        // Each call takes a fresh Guid and saves a new entity; it does not look for an existing
        // FrontReport with the same source.
        XMLEntity reportTemplate = XMLEntity.newEntity("FrontReport", Guid.next());
        // The display name comes from the message key REPORTSOURCE_NAME_ followed by the source,
        // e.g. REPORTSOURCE_NAME_X_REPORT.
        reportTemplate.createProperty("name")
            .setStringValue(LocalizationUtil.getMessage("REPORTSOURCE_NAME_" + reportSource));
        reportTemplate.createProperty("categoryName").setStringValue(categoryName);
        reportTemplate.createProperty("printOnCafeSessionClose").setBooleanValue(printOnCafeSessionClose);
        reportTemplate.createProperty("reportType").setStringValue(reportType);
        reportTemplate.createProperty("reportSource").setStringValue(reportSource);
        reportTemplate.createProperty("reportRequirements").setStringValue(reportRequirements);
    
        // save is used for this newly built entity, while the loaded CafeSetup is written back
        // with update.
        getXmlDao().save(reportTemplate);
    }

    /**
     * Создает мэпинг CloseCafeSessionSetup.Reports.key -> ReportSource
     */
    private static Map<String, String> createCafeSessionCloseReportsToReportSourceMap()
    {
        // Keys are the old reports-map keys, and each value must match a key of the category table
        // for its flag to reach a FrontReport. The 34 keys map to 32 distinct sources because two
        // pairs of keys share a target.
        Map<String, String> result = new HashMap<String, String>();
        result.put("SALES_BY_WAITERS", "SALES_BY_WAITER_SERVER_REPORT");
        result.put("SALES_BY_WAITER_SERVER", "SALES_BY_WAITER_SERVER_REPORT");
        result.put("DISH_SALES", "DISH_EXPENSE_SERVER_REPORT");
        result.put("EMPLOYEES_NUTRITION_REPORT", "EMPLOYEES_NUTRITION_REPORT");
        result.put("SALES_BYTYPE_WITH_TAX_SESSION", "SALES_BY_TYPE_WITH_TAX_SESSION_REPORT");
        result.put("SESSION_SALES", "DISH_EXPENSE_SESSION_REPORT");
        result.put("SESSION_EXPENSE", "DISH_EXPENSE_SESSION_REPORT");
        result.put("SALES", "SESSION_SALES_REPORT");
        result.put("HOURLY", "SESSION_HOURLY_REPORT");
        result.put("X", "X_REPORT");
        result.put("CHEQUE_TAPE", "CHEQUE_TAPE_REPORT");
        result.put("EMPLOYEE_ATTENDANCE_REPORT", "EMPLOYEES_ATTENDANCES_REPORT");
        result.put("SESSION_WRITEOFF_REPORT", "SESSION_WRITEOFF_REPORT");
        result.put("SERVER_WRITEOFF_REPORT", "SERVER_WRITEOFF_REPORT");
        result.put("SERVER_SALES", "SERVER_SALES_REPORT");
        result.put("SALES_BYTYPE_WITH_TAX_SERVER", "SALES_BY_TYPE_WITH_TAX_SERVER_REPORT");
        result.put("SERVER_HOURLY", "SERVER_HOURLY_REPORT");
        result.put("ORDERS_SUMMARY_REPORT", "ORDERS_SUMMARY_REPORT");
        result.put("SESSION_DISCOUNT", "SESSION_DISCOUNT_REPORT");
        result.put("SALES_BY_PAYMENT_TYPE_SERVER", "SALES_BY_PAYMENT_TYPE_SERVER_REPORT");
        result.put("CAFE_SESSION_SUMMARY", "CAFE_SESSION_SUMMARY_REPORT");
        result.put("SALES_BY_PAYMENT_TYPE", "SALES_BY_PAYMENT_TYPE_SESSION_REPORT");
        result.put("CAFE_SESSION_FULL_REPORT", "CAFE_SESSION_FULL_REPORT");
        result.put("DELIVERY_REPORT", "DELIVERY_REPORT");
        result.put("DELIVERY_DISHES_REPORT", "DELIVERY_DISHES_REPORT");
        result.put("PROBLEM_OPS", "PROBLEM_OPERATIONS_REPORT");
        result.put("ORDER_GAP_REPORT", "ORDER_GAP_REPORT");
        result.put("SUMMARY", "SUMMARY_REPORT");
        result.put("CAFE_SESSION_SALES_REGISTER", "CAFE_SESSION_SALES_REGISTER_REPORT");
        result.put("CAFE_SESSION_SALES_EXCTENDED_REGISTER", "CAFE_SESSION_SALES_EXTENDED_REGISTER_REPORT");
        result.put("PAY_IN_OUT", "PAY_IN_OUT_REPORT");
        result.put("PLASTEK_OPERATIONS", "PLASTEK_OPERATIONS_REPORT");
        result.put("PLASTEK_SUMMARY", "PLASTEK_SUMMARY_REPORT");
        result.put("PLASTEK_VERIFY", "PLASTEK_VERIFY_REPORT");
        return result;
    }
    
    /**
     * Создает мэпинг ReportSource -> ReportCategory.Name по умолчанию
     */
    private static Map<String, String> createReportSourceToDefaultCategoryNameMap()
    {
        // Holds exactly the set of sources that get a FrontReport, so adding a source here without
        // adding it to the type and requirements tables would leave those two properties null.
        Map<String, String> result = new HashMap<String, String>();
        // The five category names are localized once and shared across entries. The stored
        // categoryName is the text returned by LocalizationUtil.getMessage, not the message key.
        String rescueCategory = LocalizationUtil.getMessage("REPORT_CATEGORY_RESCUE"); 
        String dishSaleCategory = LocalizationUtil.getMessage("REPORT_CATEGORY_DISH_SALE"); 
        String specialCategory = LocalizationUtil.getMessage("REPORT_CATEGORY_SPECIAL"); 
        String cashRegisterCategory = LocalizationUtil.getMessage("REPORT_CATEGORY_CASH_REGISTER"); 
        String plastekCategory = LocalizationUtil.getMessage("REPORT_CATEGORY_PLASTEK"); 
        
        result.put("SALES_BY_WAITER_SERVER_REPORT", rescueCategory);
        result.put("DISH_EXPENSE_SERVER_REPORT", dishSaleCategory);
        result.put("EMPLOYEES_NUTRITION_REPORT", specialCategory);
        result.put("SALES_BY_TYPE_WITH_TAX_SESSION_REPORT", cashRegisterCategory);
        result.put("DISH_EXPENSE_SESSION_REPORT", cashRegisterCategory);
        result.put("SESSION_SALES_REPORT", cashRegisterCategory);
        result.put("SESSION_HOURLY_REPORT", cashRegisterCategory);
        result.put("X_REPORT", cashRegisterCategory);
        result.put("CHEQUE_TAPE_REPORT", cashRegisterCategory);
        result.put("EMPLOYEES_ATTENDANCES_REPORT", specialCategory);
        result.put("SESSION_WRITEOFF_REPORT", specialCategory);
        result.put("SERVER_WRITEOFF_REPORT", dishSaleCategory);
        result.put("SERVER_SALES_REPORT", dishSaleCategory);
        result.put("SALES_BY_TYPE_WITH_TAX_SERVER_REPORT", rescueCategory);
        result.put("SERVER_HOURLY_REPORT", rescueCategory);
        result.put("ORDERS_SUMMARY_REPORT", rescueCategory);
        result.put("SESSION_DISCOUNT_REPORT", specialCategory);
        result.put("SALES_BY_PAYMENT_TYPE_SERVER_REPORT", rescueCategory);
        result.put("CAFE_SESSION_SUMMARY_REPORT", cashRegisterCategory);
        result.put("SALES_BY_PAYMENT_TYPE_SESSION_REPORT", cashRegisterCategory);
        result.put("CAFE_SESSION_FULL_REPORT", cashRegisterCategory);
        result.put("DELIVERY_REPORT", cashRegisterCategory);
        result.put("DELIVERY_DISHES_REPORT", cashRegisterCategory);
        result.put("PROBLEM_OPERATIONS_REPORT", specialCategory);
        result.put("ORDER_GAP_REPORT", specialCategory);
        result.put("SUMMARY_REPORT", specialCategory);
        result.put("CAFE_SESSION_SALES_REGISTER_REPORT", cashRegisterCategory);
        result.put("CAFE_SESSION_SALES_EXTENDED_REGISTER_REPORT", cashRegisterCategory);
        result.put("PAY_IN_OUT_REPORT", cashRegisterCategory);
        result.put("PLASTEK_OPERATIONS_REPORT", plastekCategory);
        result.put("PLASTEK_SUMMARY_REPORT", plastekCategory);
        result.put("PLASTEK_VERIFY_REPORT", plastekCategory);
        return result;
    }
    
    /**
     * ReportSource -> ReportType
     */
    private static Map<String, String> createReportSourceToReportTypeMap()
    {
        // Only X_REPORT and CAFE_SESSION_FULL_REPORT get a type of their own; every other source
        // is REGULAR.
        Map<String, String> result = new HashMap<String, String>();
        result.put("SALES_BY_WAITER_SERVER_REPORT", "REGULAR");
        result.put("DISH_EXPENSE_SERVER_REPORT", "REGULAR");
        result.put("EMPLOYEES_NUTRITION_REPORT", "REGULAR");
        result.put("SALES_BY_TYPE_WITH_TAX_SESSION_REPORT", "REGULAR");
        result.put("DISH_EXPENSE_SESSION_REPORT", "REGULAR");
        result.put("SESSION_SALES_REPORT", "REGULAR");
        result.put("SESSION_HOURLY_REPORT", "REGULAR");
        result.put("X_REPORT", "X_REPORT");
        result.put("CHEQUE_TAPE_REPORT", "REGULAR");
        result.put("EMPLOYEES_ATTENDANCES_REPORT", "REGULAR");
        result.put("SESSION_WRITEOFF_REPORT", "REGULAR");
        result.put("SERVER_WRITEOFF_REPORT", "REGULAR");
        result.put("SERVER_SALES_REPORT", "REGULAR");
        result.put("SALES_BY_TYPE_WITH_TAX_SERVER_REPORT", "REGULAR");
        result.put("SERVER_HOURLY_REPORT", "REGULAR");
        result.put("ORDERS_SUMMARY_REPORT", "REGULAR");
        result.put("SESSION_DISCOUNT_REPORT", "REGULAR");
        result.put("SALES_BY_PAYMENT_TYPE_SERVER_REPORT", "REGULAR");
        result.put("CAFE_SESSION_SUMMARY_REPORT", "REGULAR");
        result.put("SALES_BY_PAYMENT_TYPE_SESSION_REPORT", "REGULAR");
        result.put("CAFE_SESSION_FULL_REPORT", "CAFE_SESSION_FULL_REPORT");
        result.put("DELIVERY_REPORT", "REGULAR");
        result.put("DELIVERY_DISHES_REPORT", "REGULAR");
        result.put("PROBLEM_OPERATIONS_REPORT", "REGULAR");
        result.put("ORDER_GAP_REPORT", "REGULAR");
        result.put("SUMMARY_REPORT", "REGULAR");
        result.put("CAFE_SESSION_SALES_REGISTER_REPORT", "REGULAR");
        result.put("CAFE_SESSION_SALES_EXTENDED_REGISTER_REPORT", "REGULAR");
        result.put("PAY_IN_OUT_REPORT", "REGULAR");
        result.put("PLASTEK_OPERATIONS_REPORT", "REGULAR");
        result.put("PLASTEK_SUMMARY_REPORT", "REGULAR");
        result.put("PLASTEK_VERIFY_REPORT", "REGULAR");
        return result;
    }
    
    /**
     * ReportSource -> ReportRequirements
     */
    private static Map<String, String> createReportSourceToReportRequirementsMap()
    {
        // Each source gets one of three values: REQUIRES_SERVER, REQUIRES_EVENTS or
        // REQUIRES_ORDERS.
        Map<String, String> result = new HashMap<String, String>();
        result.put("SALES_BY_WAITER_SERVER_REPORT", "REQUIRES_SERVER");
        result.put("DISH_EXPENSE_SERVER_REPORT", "REQUIRES_SERVER");
        result.put("EMPLOYEES_NUTRITION_REPORT", "REQUIRES_EVENTS");
        result.put("SALES_BY_TYPE_WITH_TAX_SESSION_REPORT", "REQUIRES_EVENTS");
        result.put("DISH_EXPENSE_SESSION_REPORT", "REQUIRES_EVENTS");
        result.put("SESSION_SALES_REPORT", "REQUIRES_EVENTS");
        result.put("SESSION_HOURLY_REPORT", "REQUIRES_EVENTS");
        result.put("X_REPORT", "REQUIRES_EVENTS");
        result.put("CHEQUE_TAPE_REPORT", "REQUIRES_EVENTS");
        result.put("EMPLOYEES_ATTENDANCES_REPORT", "REQUIRES_SERVER");
        result.put("SESSION_WRITEOFF_REPORT", "REQUIRES_EVENTS");
        result.put("SERVER_WRITEOFF_REPORT", "REQUIRES_SERVER");
        result.put("SERVER_SALES_REPORT", "REQUIRES_SERVER");
        result.put("SALES_BY_TYPE_WITH_TAX_SERVER_REPORT", "REQUIRES_SERVER");
        result.put("SERVER_HOURLY_REPORT", "REQUIRES_SERVER");
        result.put("ORDERS_SUMMARY_REPORT", "REQUIRES_ORDERS");
        result.put("SESSION_DISCOUNT_REPORT", "REQUIRES_ORDERS");
        result.put("SALES_BY_PAYMENT_TYPE_SERVER_REPORT", "REQUIRES_SERVER");
        result.put("CAFE_SESSION_SUMMARY_REPORT", "REQUIRES_EVENTS");
        result.put("SALES_BY_PAYMENT_TYPE_SESSION_REPORT", "REQUIRES_EVENTS");
        result.put("CAFE_SESSION_FULL_REPORT", "REQUIRES_EVENTS");
        result.put("DELIVERY_REPORT", "REQUIRES_ORDERS");
        result.put("DELIVERY_DISHES_REPORT", "REQUIRES_ORDERS");
        result.put("PROBLEM_OPERATIONS_REPORT", "REQUIRES_ORDERS");
        result.put("ORDER_GAP_REPORT", "REQUIRES_EVENTS");
        result.put("SUMMARY_REPORT", "REQUIRES_EVENTS");
        result.put("CAFE_SESSION_SALES_REGISTER_REPORT", "REQUIRES_EVENTS");
        result.put("CAFE_SESSION_SALES_EXTENDED_REGISTER_REPORT", "REQUIRES_EVENTS");
        result.put("PAY_IN_OUT_REPORT", "REQUIRES_EVENTS");
        result.put("PLASTEK_OPERATIONS_REPORT", "REQUIRES_EVENTS");
        result.put("PLASTEK_SUMMARY_REPORT", "REQUIRES_EVENTS");
        result.put("PLASTEK_VERIFY_REPORT", "REQUIRES_EVENTS");
        return result;
    }
}
