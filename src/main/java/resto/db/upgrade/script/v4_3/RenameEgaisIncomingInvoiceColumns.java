/*
 * Renames two EgaisIncomingInvoice columns through renameColumnIfExists: waybillactConfirmData
 * becomes egaisConfirmData, and confirmData becomes supplierConfirmData.
 */
package resto.db.upgrade.script.v4_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class RenameEgaisIncomingInvoiceColumns extends UpgradeScript {

	@Override
	public void runUpgradeScript() throws Exception {
		DBUtil.renameColumnIfExists(getConnection(), "EgaisIncomingInvoice",
				"waybillactConfirmData", "egaisConfirmData");
		DBUtil.renameColumnIfExists(getConnection(), "EgaisIncomingInvoice",
				"confirmData", "supplierConfirmData");
	}
}
