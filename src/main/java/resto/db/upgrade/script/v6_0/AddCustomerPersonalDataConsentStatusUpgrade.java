/*
 * Adds personal-data consent and status columns to Customer when that table exists, then sets
 * every row with no status to PROVIDED. It also prepares an anonymized boolean column on
 * CardTransaction, Delivery and Reserve. Type names and the false literal are read from the
 * connection first, so the statements match the database in use.
 */
package resto.db.upgrade.script.v6_0;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/*
 * Добавление разрешения использования персональных данных гостя
 * и соответствующего ему статуса.
 */

public class AddCustomerPersonalDataConsentStatusUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final String booleanTypeName = DBUtil.getBooleanTypeName(getConnection());
        final String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);
        final String charTypeNamePersonalDataStatus = DBUtil.getCharTypeName(getConnection(), 10);

        if (DBUtil.tableExists(getConnection(), "Customer")) {
            DBUtil.createOrAlterColumn(getConnection(), "Customer", "personalDataConsent", booleanTypeName, true);

            // The status column is created only when absent, so a rerun leaves an existing column
            // alone; the UPDATE then touches only NULL rows and keeps any status already set.
            if (!DBUtil.columnExists(getConnection(), "Customer", "personalDataStatus")) {
                DBUtil.createOrAlterColumn(getConnection(), "Customer", "personalDataStatus", charTypeNamePersonalDataStatus, true);
            }

            executeUpdate("UPDATE Customer SET personalDataStatus = 'PROVIDED' WHERE personalDataStatus IS NULL");
        }

        DBUtil.fillColumn(getConnection(), "CardTransaction", "anonymized", booleanTypeName, false, booleanFalse);
        DBUtil.fillColumn(getConnection(), "Delivery", "anonymized", booleanTypeName, false, booleanFalse);
        DBUtil.fillColumn(getConnection(), "Reserve", "anonymized", booleanTypeName, false, booleanFalse);
    }

    @NotNull
    @Override
    public String getId() {
        return "AddCustomerPersonalDataConsentStatusUpgrade1";
    }
}
