package resto.db.upgrade.script.v3_3;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Скрипт для подстройки настроек приложения:
 * - в случае, если в операционных настройках включен учет приходов сотрудников, то
 *      в настройках смены включается подтверждение приходов при открытии смены,
 *      а заданная проверка персональных смен переключается на учет приходов
 */
public class UpdateVerifyAttendanceSettings extends UpgradeScript {

    /**
     * Only cafes where verifyAttendances is true are changed; a null or false value skips the
     * cafe.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            final XMLValue operationalDaySettings = cafeSetup.tryGetProperty("operationalDaySettings");
            if (operationalDaySettings == null || operationalDaySettings.isNull()) {
                continue;
            }
            // Случай если учитывается приход
            final XMLValue verifyAttendances = operationalDaySettings.tryGetProperty("verifyAttendances");
            if (verifyAttendances == null || verifyAttendances.isNull() || !verifyAttendances.getBooleanValue()) {
                continue;
            }
            final XMLValue cafeSessionSetup = cafeSetup.tryGetProperty("cafeSessionSetup");
            if (cafeSessionSetup == null || cafeSessionSetup.isNull()) {
                continue;
            }
            // createProperty is used whether the flag already exists or not, and the confirmation
            // flag is always set to true.
            cafeSessionSetup.createProperty("confirmEmployeeAttendancesOnSessionOpening").setBooleanValue(true);
            // если проверка персональных смен задана, переключаем ее на учет приходов
            final XMLValue personalSessionsVerificationSetup = cafeSessionSetup.tryGetProperty("personalSessionsVerificationSetup");
            if (personalSessionsVerificationSetup != null && !personalSessionsVerificationSetup.isNull()) {
                // An existing verification setup is switched to EMPLOYEE_ATTENDANCES; an absent or
                // null setup is left absent.
                personalSessionsVerificationSetup.setStringValue("EMPLOYEE_ATTENDANCES");
            }
            dao.update(cafeSetup);
        }
    }
    
}
