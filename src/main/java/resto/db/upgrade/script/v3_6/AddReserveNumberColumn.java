/*
 * Passes the table Reserve, the int column number, the flag false and the value text "0" to
 * DBUtil.fillColumn.
 */
package resto.db.upgrade.script.v3_6;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавление поля в таблицу Reserve
 */
public class AddReserveNumberColumn extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.fillColumn(getConnection(), "Reserve", "number", "int", false, "0");
    }
}
