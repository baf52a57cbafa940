/*
 * Replaces the old error-report address in the NotificationConfiguration singleton with the new
 * one. It returns early if the singleton, or its httpNotificationAddress, is missing or null.
 */
package resto.db.upgrade.script.v4_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Заменяем старый адрес отправки отчётов об ошибках на новый
 */
public class ChangeNotificationConfigurationHttpNotificationAddressUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity notificationConfigurationXML = dao.tryLoadSingleton("NotificationConfiguration");
        if (notificationConfigurationXML == null || notificationConfigurationXML.isNull()) {
            return;
        }
        final XMLValue address = notificationConfigurationXML.tryGetProperty("httpNotificationAddress");
        if (address == null || address.isNull()) {
            return;
        }
        // Only an exact string match is rewritten. Any other address stays as it is and no update
        // is written.
        if (address.getStringValue().equals("http://support.vendor.example:81/bugs/crash.php")) {
            address.setStringValue("https://report-bug.vendor.example/crash.php");
            dao.update(notificationConfigurationXML);
        }
    }

}
