/*
 * Ensures the FrontSessionsProperties singleton has maximumSessionDuration. The script returns
 * early when the singleton does not exist or the stored value is already non-zero. Otherwise it
 * creates the property or overwrites a zero value with the default.
 */
package resto.db.upgrade.script.v1_4;

import org.joda.time.Hours;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Добавление настройки максимально допустимой длительности нахождения на смене (24 часа).
 * Если такая настройка уже есть и равна нулю, изменяем ее значение.
 */
public class MaxAttendanceDurationUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity sessionsProperties = dao.tryLoadSingleton("FrontSessionsProperties");
        if (sessionsProperties == null) {
            return;
        }
        String propName = "maximumSessionDuration";
        // The default is 24 hours expressed as 86400 seconds, the unit stored in the property.
        long defaultValue = Hours.hours(24).toStandardSeconds().getSeconds();
        XMLValue property = sessionsProperties.tryGetProperty(propName);
        if (property == null) {
            sessionsProperties.createProperty(propName).setLongValue(defaultValue);
        } else {
            if (property.getLongValue() != 0) {
                return;
            }
            property.setLongValue(defaultValue);
        }
        // This is reached only after a value was created or replaced, so untouched settings are
        // never saved.
        dao.update(sessionsProperties);
    }
}
