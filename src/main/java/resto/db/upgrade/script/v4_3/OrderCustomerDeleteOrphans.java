/*
 * Deletes every OrderCustomer row whose orderId matches no order in OrderPaymentEvent. The
 * statement runs unconditionally, and a rerun finds nothing new to delete once orphans are gone.
 */
package resto.db.upgrade.script.v4_3;

import org.intellij.lang.annotations.Language;

import resto.db.upgrade.UpgradeScript;

public class OrderCustomerDeleteOrphans extends UpgradeScript {

	@Language("SQL")
	private static final String SQL ="DELETE                                                                   \n"
									+"FROM     OrderCustomer                                                   \n"
									+"WHERE    orderId NOT IN (SELECT \"order\" FROM OrderPaymentEvent)        \n";
	
	@Override
	public void runUpgradeScript() throws Exception {
		executeUpdate(SQL);
	}
}
