/*
 * On a chain node, hard-deletes every QuickLabels entity whose department property is null; labels
 * bound to a department stay, and other nodes are left untouched.
 */
package resto.db.upgrade.script.v5_5;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntityDao;

public class HardDeleteQuickLabelsOnChainUpgrade extends UpgradeScript {
    @Override public void runUpgradeScript() throws Exception {
        if (isChain()) {
            final XMLEntityDao dao = getXmlDao();

            dao.loadAll("QuickLabels")
               .stream()
               .filter(entity -> entity.isPropertyNull("department"))
               .forEach(dao::delete);
        }
    }


}
