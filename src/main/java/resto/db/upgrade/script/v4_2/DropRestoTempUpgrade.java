/*
 * The table is checked for first, so running this on a database without RestoTemp changes nothing.
 */
package resto.db.upgrade.script.v4_2;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Скрипт удаляет таблицу RestoTemp, если она существует
 */
public class DropRestoTempUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "RestoTemp")) {
            DBUtil.dropTable(getConnection(), "RestoTemp");
        }
    }
}
