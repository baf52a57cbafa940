/*
 * When OutgoingService exists, ensures a revenueDebitAccount guid column and sets it to one fixed
 * account id on every automatic service that does not already hold that id.
 */
package resto.db.upgrade.script.v4_3;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class OutgoingServiceAutomaticRevenueDebitAccountUpgrade extends UpgradeScript {

	/**
	 * The IS NULL test is needed because a comparison with NULL is never true, so services with no
	 * account would otherwise be skipped.
	 */
	@Language("SQL")
	private static final String SET_ACCOUNT_OF_AUTOMATIC_OUTGOING_SERVICES_SQL
			= "UPDATE OutgoingService                                                                                  \n"
			+ "   SET revenueDebitAccount = 'e1b8f656-2c58-244c-6921-5650dca017eb'                                     \n"
			+ " WHERE CAST(isAutomatic AS INTEGER) = 1                                                                 \n"
			+ "   AND (revenueDebitAccount IS NULL OR revenueDebitAccount <> 'e1b8f656-2c58-244c-6921-5650dca017eb');  \n";

	@Override
	public void runUpgradeScript() throws Exception {
		if (!DBUtil.tableExists(getConnection(), "OutgoingService")) {
			return;
		}
		DBUtil.createColumnIfNotExists(getConnection(), "OutgoingService", "revenueDebitAccount", DBUtil.getGuidTypeName(getConnection()));
		executeUpdate(SET_ACCOUNT_OF_AUTOMATIC_OUTGOING_SERVICES_SQL);
	}
}
