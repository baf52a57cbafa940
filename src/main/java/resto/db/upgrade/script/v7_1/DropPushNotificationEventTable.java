/*
 * Drops the PushNotificationEvent table with dropTableIfExists, the script's only step; no table
 * check comes first.
 */
package resto.db.upgrade.script.v7_1;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Удаляем таблицу PushNotificationEvent.
 */
public class DropPushNotificationEventTable extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.dropTableIfExists(getConnection(), "PushNotificationEvent");
    }
}
