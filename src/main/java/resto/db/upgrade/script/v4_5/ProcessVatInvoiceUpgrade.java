/*
 * Sets status to 1 on every VatInvoice row whose status is 0, and does nothing when the VatInvoice
 * table does not exist.
 */
package resto.db.upgrade.script.v4_5;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class ProcessVatInvoiceUpgrade extends UpgradeScript {

	@Language("SQL")
	private static final String SQL =
			"UPDATE VatInvoice       \n" +
			"   SET status = 1       \n" +
			" WHERE status = 0       \n" +
			";                       \n";

	@Override
	public void runUpgradeScript() throws Exception {
		// Returning early on a missing table lets the script run on databases without invoices,
		// where the UPDATE would fail.
		if (!DBUtil.tableExists(getConnection(), "VatInvoice"))
			return;
		new QueryBuilder(SQL).executeUpdate(getConnection());
	}
}
