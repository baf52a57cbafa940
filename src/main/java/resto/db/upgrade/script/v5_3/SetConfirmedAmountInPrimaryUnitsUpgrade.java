/*
 * Adds two numeric columns to EdiOrderItem and copies amountInPrimaryUnits into
 * confirmedAmountInPrimaryUnits for items with status 2 that have no confirmed value yet. If the
 * table is absent, nothing happens.
 */
package resto.db.upgrade.script.v5_3;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Устанавливаем запомненное (при приемке заказа) количество (в единицах измерения продукта)
 * для последующей отсылки в EDI систему.
 */
public class SetConfirmedAmountInPrimaryUnitsUpgrade extends UpgradeScript {

    /**
     * Rows that already hold a confirmed amount are skipped, so a second run changes nothing
     * further.
     */
    @Language("SQL")
    private static final String SQL =
            "UPDATE EdiOrderItem                                         \n" +
            "SET    confirmedAmountInPrimaryUnits = amountInPrimaryUnits \n" +
            "WHERE  confirmedAmountInPrimaryUnits is null and status = 2 \n";

    @Override
    public void runUpgradeScript() throws Exception {
        final String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
        if (DBUtil.tableExists(getConnection(), "EdiOrderItem")) {
            // Both columns must exist before the UPDATE, which names them. Their type is the
            // database-specific numeric type computed above.
            DBUtil.createColumn(getConnection(), "EdiOrderItem", "amountInPrimaryUnits", numericType, true);
            DBUtil.createColumn(getConnection(), "EdiOrderItem", "confirmedAmountInPrimaryUnits", numericType, true);

            executeUpdate(SQL);
        }
    }
}
