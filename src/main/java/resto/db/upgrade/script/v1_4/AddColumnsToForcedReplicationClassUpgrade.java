/*
 * Adds the reason, onlyNew and onlyUpdate columns to ForcedReplicationClass when that table
 * exists. Each column is checked first, so a rerun or a partly upgraded table does not fail.
 */
package resto.db.upgrade.script.v1_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавление полей onlyNew, onlyUpdate и reason в таблицу ForcedReplicationClass.
 */
public class AddColumnsToForcedReplicationClassUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // If the table does not exist, nothing is created.
        if(DBUtil.tableExists(getConnection(), "ForcedReplicationClass")) {
            if (!DBUtil.columnExists(getConnection(), "ForcedReplicationClass", "reason")) executeUpdate("ALTER TABLE ForcedReplicationClass ADD reason NVARCHAR(255)");
            if (!DBUtil.columnExists(getConnection(), "ForcedReplicationClass", "onlyNew")) executeUpdate("ALTER TABLE ForcedReplicationClass ADD onlyNew TINYINT");
            if (!DBUtil.columnExists(getConnection(), "ForcedReplicationClass", "onlyUpdate")) executeUpdate("ALTER TABLE ForcedReplicationClass ADD onlyUpdate TINYINT");
        }
    }
}
