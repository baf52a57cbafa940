/*
 * Passes the entitiesCount and exchangeTime columns of ReplicationEvent through
 * DBUtil.alterColumnIfExists with the same int type and false flag, so both columns end up defined
 * alike.
 */
package resto.db.upgrade.script.v3_8;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class SetNullableSomeReplicationEventColumnUpgrade extends UpgradeScript {

    private static final String TABLE = "ReplicationEvent";
    private static final String ENTITIES_COUNT_COLUMN = "entitiesCount";
    private static final String EXCHANGE_TIME_COLUMN = "exchangeTime";

    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.alterColumnIfExists(getConnection(), TABLE, ENTITIES_COUNT_COLUMN, "int", false);
        DBUtil.alterColumnIfExists(getConnection(), TABLE, EXCHANGE_TIME_COLUMN, "int", false);
    }
}
