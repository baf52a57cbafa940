/*
 * Rewrites each ServerNode's installationId as a GUID value and saves only the nodes whose value
 * changed; the conversion sits in the public static updateServerNode, which takes any XMLValue.
 */
package resto.db.upgrade.script.v7_4;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class ConvertServerNodeInstallationIdToGuidUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> serverNodes = dao.loadAll("ServerNode");

        for (XMLEntity serverNode : serverNodes) {
            boolean changed = updateServerNode(serverNode);
            if (changed) {
                dao.saveOrUpdate(serverNode);
            }
        }
    }

    /**
     * Возвращает true, если serverNode изменен
     */
    public static boolean updateServerNode(@NotNull XMLValue serverNode) {
        // A null installationId is left alone and reported as unchanged.
        if (serverNode.isPropertyNull("installationId")) {
            return false;
        }

        XMLValue installationIdProperty = serverNode.getProperty("installationId");
        String installationIdString = installationIdProperty.getText();

        boolean changed;
        Guid installationIdGuid;

        // Empty text becomes Guid.EMPTY and always counts as a change.
        if (installationIdString.isEmpty()) {
            installationIdGuid = Guid.EMPTY;
            changed = true;
        } else {
            try {
                installationIdGuid = Guid.parseUUID(installationIdString);
                // A parsable id counts as changed only when its text differs from Guid.format() of
                // the parsed value, so an id already in that form is not rewritten.
                changed = !installationIdGuid.format().equals(installationIdString);
            } catch (RestoException e) {
                // Text that parseUUID rejects with RestoException becomes the GUID that Guid.named
                // gives for the same text.
                installationIdGuid = Guid.named(installationIdString);
                changed = true;
            }
        }

        if (changed) {
            installationIdProperty.setGuidValue(installationIdGuid);
        }

        return changed;
    }
}
