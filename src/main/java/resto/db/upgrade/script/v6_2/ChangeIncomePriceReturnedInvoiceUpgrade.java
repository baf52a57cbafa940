/*
 * Adds a numeric incomePrice column to returned-invoice items and fills it with the pre-tax price
 * from the incoming invoice that each returned invoice refers to. The script does nothing unless
 * both returned-invoice tables exist. It first builds dialect-specific row-limit and boolean
 * fragments from the connection, then makes sure the column exists. Finally it runs one UPDATE
 * whose CTE pairs incoming invoice lines with the returned invoices that point at them. Only items
 * of returned invoices that affect store cost and have an incomingInvoiceId are touched.
 */
package resto.db.upgrade.script.v6_2;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class ChangeIncomePriceReturnedInvoiceUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // The UPDATE both reads ReturnedInvoice and writes ReturnedInvoiceItem, so with either
        // table absent there is nothing to fill.
        if (!DBUtil.tableExists(getConnection(), "ReturnedInvoice") || !DBUtil.tableExists(getConnection(), "ReturnedInvoiceItem")) {
            return;
        }
        // Both the TOP and the LIMIT fragment are spliced into every subquery below, so one query
        // text can serve several databases as long as the helper leaves the unsupported form
        // empty.
        final String limit1 = DBUtil.getLimitClauseOrEmpty(getConnection(), 1);
        final String top1 = DBUtil.getTopClauseOrEmpty(getConnection(), 1);
        final String true_ = DBUtil.getBooleanValue(getConnection(), true);
        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
        // The column must exist before the UPDATE refers to it, including in the COALESCE fallback
        // that reads its current value.
        DBUtil.createOrAlterColumn(getConnection(), "ReturnedInvoiceItem", "incomePrice", numericType, true);

        // The CTE iii tags every incoming invoice line with the id of the returned invoice linked
        // to that incoming invoice. COALESCE takes the first non-null of three values: first, the
        // lowest-num line with the same product and the same price; second, the lowest-num line
        // with the same product at any price; third, the current incomePrice. Example: an item for
        // product P at price 100, where the incoming lines are num 1 (P, 120, priceWithoutNds 100)
        // and num 2 (P, 100, priceWithoutNds 85), gets 85. Without the num 2 line it gets 100, and
        // if P is absent it keeps its value.
        QueryBuilder updateQuery = new QueryBuilder(
                "  WITH iii    AS (                                                               \n" +
                        "          SELECT returnedInvoiceId.id AS returnedInvoice                         \n" +
                        "               , num, product, price, priceWithoutNds                            \n" +
                        "            FROM IncomingInvoiceItem                                             \n" +
                        "            JOIN ReturnedInvoice returnedInvoiceId                               \n" +
                        "              ON invoice_id = incomingInvoiceId                                  \n" +
                        "  )                                                                              \n" +
                        "UPDATE ReturnedInvoiceItem                                                       \n" +
                        "   SET incomePrice = (SELECT COALESCE(                                           \n" +
                        "                               (SELECT " + top1 + " priceWithoutNds FROM iii     \n" +
                        "                                 WHERE iii.returnedInvoice = invoice_id          \n" +
                        "                                   AND iii.product = ReturnedInvoiceItem.product \n" +
                        "                                   AND iii.price = ReturnedInvoiceItem.price     \n" +
                        "                              ORDER BY iii.num " + limit1 + ")                   \n" +
                        "                             , (SELECT " + top1 + " priceWithoutNds FROM iii     \n" +
                        "                                 WHERE iii.returnedInvoice = invoice_id          \n" +
                        "                                   AND iii.product = ReturnedInvoiceItem.product \n" +
                        "                              ORDER BY iii.num " + limit1 + ")                   \n" +
                        "                             , incomePrice                                       \n" +
                        "                             )                                                   \n" +
                        "                     )                                                           \n" +
                        " WHERE invoice_id IN (SELECT id FROM ReturnedInvoice                             \n" +
                        "                       WHERE storeCostAffected = " + true_ + "             \n" +
                        "                         AND incomingInvoiceId IS NOT NULL                       \n" +
                        "                     )                                                           \n");
        // All matching rows are changed by this single statement; nothing is read back.
        updateQuery.executeUpdate(getConnection());
    }
}
