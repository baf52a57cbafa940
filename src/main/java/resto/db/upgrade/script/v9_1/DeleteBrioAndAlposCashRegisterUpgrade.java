/*
 * Soft-deletes every CashRegister entity whose settings name the BrioFisFm32Driver or
 * AlposAf01Driver Java driver. Devices with no settings, no javaDriver value or any other driver
 * are left unchanged.
 */
package resto.db.upgrade.script.v9_1;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Удаление устройств с драйверами БРИО-Ф01 и Alpos AF01.
 */
public class DeleteBrioAndAlposCashRegisterUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        for (XMLEntity agentDevice : dao.iterateAll("CashRegister")) {
            XMLValue settingsProperty = agentDevice.tryGetProperty("settings");
            if (settingsProperty == null || settingsProperty.isNull()) {
                continue;
            }

            XMLValue javaDriverProperty = settingsProperty.tryGetProperty("javaDriver");
            if (javaDriverProperty == null || javaDriverProperty.isNull()) {
                continue;
            }

            String javaDriver = javaDriverProperty.getStringValue();
            // The comparison is exact and case-sensitive, so only these two driver names match.
            if (!javaDriver.equals("BrioFisFm32Driver") && !javaDriver.equals("AlposAf01Driver")) {
                continue;
            }

            // The entity is flagged as deleted and saved through update, not removed from storage.
            agentDevice.setDeleted(true);
            dao.update(agentDevice);
        }
    }

}
