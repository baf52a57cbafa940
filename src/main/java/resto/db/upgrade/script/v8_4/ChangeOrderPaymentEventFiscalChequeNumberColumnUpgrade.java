/*
 * Replaces the single fiscalChequeNumber column of OrderPaymentEvent with a not-null
 * fiscalChequeNumbers text column that holds the number wrapped in a small XML list. It creates
 * and fills the new column through ColumnsUpdater, then drops the old column. The annotation names
 * the table and its date column for the accelerated upgrade path.
 */
package resto.db.upgrade.script.v8_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

/**
 *
 * Меняет колонку fiscalChequeNumber на fiscalChequeNumbers у OrderPaymentEvent
 *
 */
@AcceleratedUpgrade(
    table = "OrderPaymentEvent",
    columnsUpdater = true,
    dateColumn = "date"
)
public class ChangeOrderPaymentEventFiscalChequeNumberColumnUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // If the old column is gone the conversion has already happened, so the script returns and
        // a rerun does nothing.
        if (!DBUtil.columnExists(getConnection(),
                "OrderPaymentEvent", "fiscalChequeNumber"))
            return;

        final String charType = DBUtil.getCharTypeName(getConnection());
        // Rows with a null number get an empty <r></r> list; otherwise the number is cast to text,
        // so 12345 becomes <r><i>12345</i></r>. Only rows where the new column is still null are
        // filled.
        new ColumnsUpdater(this)
                .updateTable("OrderPaymentEvent")
                .column("fiscalChequeNumbers")
                .makeNotNull().setType(charType)
                .fillWith(
                "                                                                                    \n" +
                "       CASE WHEN fiscalChequeNumber IS NULL                                         \n" +
                "            THEN '<r></r>'                                                          \n" +
                "            ELSE CONCAT('<r><i>', CAST(fiscalChequeNumber AS VARCHAR), '</i></r>')  \n" +
                "        END                                                                         "
                )
                .whereColumnIsNull().run();

        // The old column is dropped only after the copy, because the fill expression reads from
        // it.
        DBUtil.dropColumnIfExists(getConnection(),
                "OrderPaymentEvent", "fiscalChequeNumber")
                ;

    }
}
