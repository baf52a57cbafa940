/*
 * Deletes every ExternalTerminalSettings entity one at a time, but does nothing when isChain
 * returns true.
 */
package resto.db.upgrade.script.v6_0;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Удаление всех экземпляров сущности ExternalTerminalSettings.
 * В сети не выполняется.
 */
public class DeleteExternalTerminalSettingsForPosUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isChain()) {
            return;
        }

        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> settings =
            dao.loadAll("ExternalTerminalSettings");

        // The empty check only skips a loop that would do nothing anyway; the result is the same
        // without it.
        if (settings.isEmpty()) {
            return;
        }

        for (XMLEntity setting : settings) {
            dao.delete(setting);
        }
    }
}
