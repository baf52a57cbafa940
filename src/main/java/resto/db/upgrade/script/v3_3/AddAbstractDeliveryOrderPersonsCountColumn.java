package resto.db.upgrade.script.v3_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавляет колонку с указанием количества персон в заказ на доставку
 */
public class AddAbstractDeliveryOrderPersonsCountColumn extends UpgradeScript {

    private static final String TABLE = "AbstractDeliveryOrder";
    private static final String COLUMN = "personsCount";

    /*
        проставляем personsCount = 1 всем существующим заказам,
        после чего колонка делается not null
     */
    private static final String QUERY = "update AbstractDeliveryOrder set personsCount = 1";

    @Override
    public void runUpgradeScript() throws Exception {
        // Without the table the script does nothing. The column check lets a rerun skip creation
        // but still backfill.
        if (!DBUtil.tableExists(getConnection(), TABLE)) return;
        if (!DBUtil.columnExists(getConnection(), TABLE, COLUMN)) {
            DBUtil.createNullableColumn(getConnection(), TABLE, COLUMN, "int");
        }
        // Every existing order gets 1, including rows that already had a value, so the column
        // holds no nulls before the next step makes it not null.
        DBUtil.execute(getConnection(), QUERY);
        // Must run after the update; the final true argument is the same flag the other scripts
        // pass after backfilling.
        DBUtil.alterColumnIfExists(getConnection(), TABLE, COLUMN, "int", true);
    }
}
