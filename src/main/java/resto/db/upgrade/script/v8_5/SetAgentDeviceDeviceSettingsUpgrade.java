/*
 * Removes the external property from each device entity that iterateAll returns for the Camera
 * type and the listed device types. Only entities that had the property are saved, so a second run
 * writes nothing.
 */
package resto.db.upgrade.script.v8_5;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class SetAgentDeviceDeviceSettingsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        for (XMLEntity agentDevice : dao.iterateAll("Camera",
                new String[]{"CardProcessingDevice", "CashDrawerDevice", "CashRegister", "CustomerDisplayDevice",
                        "DiscountDevice", "PowerDevice", "PrinterDevice", "ScaleDevice", "Terminal"})) {
            // The flag keeps unchanged entities from being written back to the store.
            boolean updated = false;
            if (agentDevice.hasProperty("external")) {
                agentDevice.deleteProperty("external");
                updated = true;
            }
            if (updated) {
                dao.update(agentDevice);
            }
        }
    }

    @Override
    public @NotNull String getId() {
        return "SetAgentDeviceDeviceSettingsUpgrade2";
    }
}
