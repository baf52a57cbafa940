/*
 * Sets divisions to 1 in every OrderPaymentEvent row where it is 0, after checking that the table
 * and the column exist. A missing table or column is logged as a warning and the script ends
 * without changes. Rows holding NULL or any non-zero value are not touched.
 */
package resto.db.upgrade.script.v3_4;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

/**
 * Скрипт наполнения столбца {@code divisions} в таблице {@code OrderPaymentEvent}:
 * нулевые значения заменяются на 1.
 */
public class UpdateOrderPaymentEventDivisionsUpgradeScript extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String TABLE = "OrderPaymentEvent";
    private static final String COLUMN = "divisions";
    /**
     * After formatting, the statement reads: update OrderPaymentEvent, newline, set divisions = 1
     * where divisions = 0.
     */
    private static final String UPDATE_SCRIPT =
            String.format(
                    "update %s\n" +
                            "  set %s = 1 " +
                            " where %s = 0", //только если поле не заполнено - заполняем 1
                    TABLE,
                    COLUMN,
                    COLUMN
            );

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), TABLE)) {
            LOG.warn.format("Could not find %s table", TABLE);
            return;
        }
        if (!DBUtil.columnExists(getConnection(), TABLE, COLUMN)) {
            LOG.warn.format("Could not find %s column in table %s", COLUMN, TABLE);
            return;
        }

        // The count is logged as the number of updated rows; 0 means no row held 0.
        final int count = new QueryBuilder(UPDATE_SCRIPT).executeUpdate(getConnection());
        LOG.info(String.format("Updated %s items in %s table.", count, TABLE));
    }
}
