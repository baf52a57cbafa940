/*
 * Prepares ItemCookingEvent for four cooking-stage start times. The old startTime column is
 * renamed to startCooking1Time, and datetime columns startCooking2Time through startCooking4Time
 * are added. Each step checks the current schema first, so a run that stopped partway completes
 * the remaining steps. Nothing happens when the table is missing.
 */
package resto.db.upgrade.script.v3_8;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddKitchenProductStartCookingTimeColumns extends UpgradeScript {
    private static final String TABLE = "ItemCookingEvent";

    private static final String OLD_COOKING1_COLUMN = "startTime";
    private static final String NEW_COOKING1_COLUMN = "startCooking1Time";
    private static final String COOKING2_COLUMN = "startCooking2Time";
    private static final String COOKING3_COLUMN = "startCooking3Time";
    private static final String COOKING4_COLUMN = "startCooking4Time";

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), TABLE)) {
            return;  // Таблицы нет
        }
        // Renaming rather than adding keeps the existing start times as the first-stage values.
        // Once startTime is gone, the rename is skipped.
        if (DBUtil.columnExists(getConnection(), TABLE, OLD_COOKING1_COLUMN)) {
            DBUtil.renameColumn(getConnection(), TABLE, OLD_COOKING1_COLUMN, NEW_COOKING1_COLUMN);
        }
        // Each stage column has its own check, so one column that already exists does not stop the
        // others from being added.
        if (!DBUtil.columnExists(getConnection(), TABLE, COOKING2_COLUMN)) {
            DBUtil.createColumn(getConnection(), TABLE, COOKING2_COLUMN, "datetime", true);
        }
        if (!DBUtil.columnExists(getConnection(), TABLE, COOKING3_COLUMN)) {
            DBUtil.createColumn(getConnection(), TABLE, COOKING3_COLUMN, "datetime", true);
        }
        if (!DBUtil.columnExists(getConnection(), TABLE, COOKING4_COLUMN)) {
            DBUtil.createColumn(getConnection(), TABLE, COOKING4_COLUMN, "datetime", true);
        }
    }
}
