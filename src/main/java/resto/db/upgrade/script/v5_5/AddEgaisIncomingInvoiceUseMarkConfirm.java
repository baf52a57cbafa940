/*
 * Fills the useMarkConfirm column of EgaisIncomingInvoice through DBUtil.fillColumn, passing the
 * boolean type name and true literal resolved for the current database.
 */
package resto.db.upgrade.script.v5_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddEgaisIncomingInvoiceUseMarkConfirm extends UpgradeScript {
  @Override
  public void runUpgradeScript() throws Exception {
    String booleanType = DBUtil.getBooleanTypeName(getConnection());
    String booleanTrue = DBUtil.getBooleanValue(getConnection(), true);
    DBUtil.fillColumn(getConnection(), "EgaisIncomingInvoice", "useMarkConfirm", booleanType, false, booleanTrue);
  }
}
