/*
 * When the Reserve table exists, adds or alters its externalId column using the GUID column type
 * named for the connected database; otherwise the script returns without changes.
 */
package resto.db.upgrade.script.v7_1;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Скрипт добавляет колонку externalId в таблицу Reserve
 *
 */
public class AddReserveExternalId extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "Reserve")) {
            return;
        }
        DBUtil.createOrAlterColumn(getConnection(), "Reserve", "externalId",
                DBUtil.getGuidTypeName(getConnection()), true);
    }
}
