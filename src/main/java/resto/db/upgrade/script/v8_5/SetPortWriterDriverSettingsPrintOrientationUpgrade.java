/*
 * Sets printOrientation to DEFAULT on each PrinterDevice whose settings value has the concrete
 * class PortWriterDriverSettings. Devices with no settings, with another settings class or with an
 * orientation already set are skipped, and only changed entities are saved.
 */
package resto.db.upgrade.script.v8_5;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class SetPortWriterDriverSettingsPrintOrientationUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        for (XMLEntity agentDevice : dao.iterateAll("PrinterDevice", new String[0])) {
            if (!agentDevice.hasProperty("settings")) {
                continue;
            }
            XMLValue agentDeviceSettings = agentDevice.getProperty("settings");
            // StringUtils.equals treats null as unequal here, so settings with no concrete class
            // name are skipped rather than causing an error.
            if (!StringUtils.equals(agentDeviceSettings.tryGetConcreteClassName(), "PortWriterDriverSettings")) {
                continue;
            }
            // An existing orientation is never overwritten, which also means a rerun changes
            // nothing.
            if (agentDeviceSettings.hasProperty("printOrientation")) {
                continue;
            }
            XMLValue printOrientation = agentDeviceSettings.createProperty("printOrientation");
            printOrientation.setStringValue("DEFAULT");
            dao.update(agentDevice);
        }
    }

    @Override
    public @NotNull String getId() {
        return "SetPortWriterDriverSettingsPrintOrientationUpgrade2";
    }
}
