/*
 * Turns on employeeSalaryDepartmentsEnabled in the single CafeSetup entity. The property is
 * created if absent. The entity is saved only when the value was null or false.
 */
package resto.db.upgrade.script.v5_2;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Включаем по умолчанию учёт отделений в зарплате сотрудников.
 */
public class CafeSetupEnableSalaryDepartmentsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // A database without a CafeSetup entity is treated as nothing to upgrade, not as an error.
        final XMLEntity cafeSetup = getXmlDao().tryLoadSingleton("CafeSetup");
        if (cafeSetup == null) {
            log().info("Entity CafeSetup not found, nothing to do");
            return;
        }

        final XMLValue employeeSalaryDepartmentsEnabledProperty =
            cafeSetup.getOrCreateProperty("employeeSalaryDepartmentsEnabled");

        // An existing true value causes no update, so running the script again writes nothing.
        if (employeeSalaryDepartmentsEnabledProperty.isNull()
            || !employeeSalaryDepartmentsEnabledProperty.getBooleanValue()) {

            employeeSalaryDepartmentsEnabledProperty.setBooleanValue(true);
            getXmlDao().update(cafeSetup);
        }
    }
}
