/*
 * In a chain setup, sets the revision of every User and Role row in entity to one past DBVersion's
 * revision and clears lastModifyNode. Outside a chain it does nothing.
 */
package resto.db.upgrade.script.v1_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * В сети принудительно обновляем ревизии у пользователей и ролей,
 * чтобы данные реплицировались заново.
 */
public class ChainPermissionsReplicationForceUpgrade extends UpgradeScript {


    @Override
    public void runUpgradeScript() throws Exception {
        if (isChain()) {
            DBUtil.execute(getConnection(), "UPDATE entity                                           \n" +
                    "   SET revision = (SELECT revision + 1 FROM DBVersion)  \n" +
                    "     , lastModifyNode = NULL                            \n" +
                    " WHERE type IN ('User', 'Role')                         \n");
        }
    }
}
