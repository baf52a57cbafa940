/*
 * Adds a priceWithoutNds column to each listed invoice item table that exists. It fills the column
 * from price, discount and VAT percent, rounded to the corporation's money precision. Tables that
 * do not exist are skipped. For each remaining table the column is created, filled where null,
 * then passed to createOrAlterColumn.
 */
package resto.db.upgrade.script.v6_2;

import com.google.common.collect.Lists;

import java.util.List;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

public class AddPriceWithoutNdsToAbstractInvoiceItem extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        List<String> tables = Lists.newArrayList(
                "IncomingInvoiceItem",
                "OutgoingInvoiceItem",
                "ReturnedInvoiceItem",
                "IncomingReturnedInvoiceItem",
                "IncomingServiceItem",
                "OutgoingServiceItem",
                "SalesDocumentItem");

        XMLEntity corporation = getXmlDao().tryLoadSingleton("Corporation");

        // Precision falls back to 2 when there is no Corporation or it has no moneyPrecision
        // property.
        final int moneyPrecision = corporation != null && corporation.tryGetProperty("moneyPrecision") != null
                ? corporation.getProperty("moneyPrecision").getIntValue()
                : 2;

        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
        for (String tableName : tables) {
            if (!DBUtil.tableExists(getConnection(), tableName)) {
                continue;
            }

            DBUtil.createColumnIfNotExists(getConnection(), tableName, "priceWithoutNds", numericType);

            // Example with precision 2: price 118, discountSum 10, amount 2 and ndsPercent 18 give
            // round(118 - 5) = 113, then round(113 / 1.18) = 95.76. A zero amount becomes NULL
            // through NULLIF, so the discount counts as 0 instead of dividing by zero. A NULL
            // ndsPercent is treated as 0%. Only rows still NULL are filled, so a rerun does not
            // recompute existing values.
            QueryBuilder queryBuilder =
                    new QueryBuilder(String.format("" +
                            "UPDATE %1$s                                                                          \n" +
                            "   SET priceWithoutNds = round(                                                      \n" +
                            "           round(price - COALESCE(discountSum / NULLIF(ABS(amount), 0), 0), %2$d) /  \n" +
                            "           (1 + COALESCE(ABS(ndsPercent)/100, 0)),                                   \n" +
                            "       %2$d)                                                                         \n" +
                            " WHERE priceWithoutNds IS NULL                                                       \n",
                            tableName, moneyPrecision));
            queryBuilder.execute(getConnection());

            DBUtil.createOrAlterColumn(getConnection(), tableName, "priceWithoutNds", numericType, false);
        }
    }
}
