/*
 * Renames the "code" property to "description" inside the settings of stored CashRegister and
 * ScaleDevice entities whose settings class is ExternalCashRegisterSettings or
 * ExternalDeviceSettings, and writes back only the entities it changed.
 */
package resto.db.upgrade.script.v8_6;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Переименовывает поле code в description в сохранённых настройках внешних устройств
 */
public class ExternalDeviceSettingsCodeUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        for (XMLEntity agentDevice : dao.iterateAll("CashRegister", "ScaleDevice")) {
            XMLValue settings = agentDevice.tryGetProperty("settings");
            if (settings == null) continue;
            String settingsClassName = settings.tryGetConcreteClassName();
            // Settings of any other concrete class are left untouched, and StringUtils.equals
            // makes a null class name match neither.
            if (!StringUtils.equals(settingsClassName, "ExternalCashRegisterSettings") &&
                    !StringUtils.equals(settingsClassName, "ExternalDeviceSettings")) {
                continue;
            }
            boolean updated = false;
            // An entity already converted has no "code" property, so running this again neither
            // renames nor writes it.
            XMLValue code = settings.tryGetProperty("code");
            if (code != null) {
                code.rename("description");
                updated = true;
            }
            if (updated) {
                dao.update(agentDevice);
            }
        }
    }



    @NotNull
    @Override
    public String getId() {
        return "ExternalDeviceSettingsCodeUpgrade2";
    }

}
