/*
 * Adds a boolean manualDueDate column to OutgoingInvoice when the table exists, sets false on rows
 * where it is NULL, and then alters the column.
 */
package resto.db.upgrade.script.v5_5;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class AddManualDueDateUpgrade extends UpgradeScript {
  @Override
  public void runUpgradeScript() throws Exception {
    if (! DBUtil.tableExists(this.getConnection(), "OutgoingInvoice")) {
      return;
    }

    String booleanType = DBUtil.getBooleanTypeName(getConnection());
    DBUtil.createColumnIfNotExists(this.getConnection(), "OutgoingInvoice", "manualDueDate", booleanType);

    // The false argument is bound to the ? placeholder.
    new QueryBuilder(
      "UPDATE OutgoingInvoice        \n" +
      "SET    manualDueDate = ?      \n" +
      "WHERE  manualDueDate IS NULL  \n",
      false).execute(this.getConnection());

    // Runs after the backfill, so no row is NULL when the column definition is changed.
    DBUtil.alterColumnIfExists(this.getConnection(), "OutgoingInvoice", "manualDueDate", booleanType, true);
  }
}
