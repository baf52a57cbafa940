/*
 * Adds the boolean columns isAdditionalExpensesBySum to IncomingInvoice and isAdditionalExpense to
 * IncomingInvoiceItem. Each new column has its NULL rows set to false and is then altered. Nothing
 * runs unless both tables exist, and a column that already exists is left untouched, so its data
 * and definition stay as they are.
 */
package resto.db.upgrade.script.v5_5;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class AdditionalExpensesUpgrade extends UpgradeScript {
  @Override
  public void runUpgradeScript() throws Exception {
    // Both tables must exist; if either one is missing, neither column is added.
    if (!DBUtil.tableExists(this.getConnection(), "IncomingInvoice") ||
        !DBUtil.tableExists(this.getConnection(), "IncomingInvoiceItem")) {
      return;
    }

    String booleanType = DBUtil.getBooleanTypeName(this.getConnection());

    // The column check guards all three steps, so the backfill and alter run only in the run that
    // creates the column.
    if (!DBUtil.columnExists(this.getConnection(), "IncomingInvoice", "isAdditionalExpensesBySum")) {
      DBUtil.createColumnIfNotExists(this.getConnection(), "IncomingInvoice", "isAdditionalExpensesBySum", booleanType);

      // The false argument is bound to the ? placeholder for every NULL row.
      new QueryBuilder(
          "UPDATE IncomingInvoice                     \n" +
          "SET    isAdditionalExpensesBySum = ?       \n" +
          "WHERE  isAdditionalExpensesBySum IS NULL   \n",
          false).execute(this.getConnection());

      // Runs after the backfill, so no row is NULL when the column definition is changed.
      DBUtil.alterColumnIfExists(this.getConnection(), "IncomingInvoice", "isAdditionalExpensesBySum", booleanType, true);
    }

    // Handled the same way as the invoice column, independently of whether that column already
    // existed.
    if (!DBUtil.columnExists(this.getConnection(), "IncomingInvoiceItem", "isAdditionalExpense")) {
      DBUtil.createColumnIfNotExists(this.getConnection(), "IncomingInvoiceItem", "isAdditionalExpense", booleanType);

      new QueryBuilder(
          "UPDATE IncomingInvoiceItem         \n" +
          "SET    isAdditionalExpense = ?     \n" +
          "WHERE  isAdditionalExpense IS NULL \n",
          false).execute(this.getConnection());

      DBUtil.alterColumnIfExists(this.getConnection(), "IncomingInvoiceItem", "isAdditionalExpense", booleanType, true);
    }
  }
}
