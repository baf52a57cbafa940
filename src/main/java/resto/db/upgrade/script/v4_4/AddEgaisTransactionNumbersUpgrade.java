/*
 * Fills the documentNumber and documentItemNumber columns of EgaisTransactionPart through
 * DBUtil.fillColumn, with an empty string for the text column and zero for the integer column.
 */
package resto.db.upgrade.script.v4_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Заполняет значения на новых полях documentNumber и documentItemNumber в таблице EgaisTransactionPart
 */
public class AddEgaisTransactionNumbersUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // With no length argument, this asks DBUtil for its default character type name on this
        // connection.
        String charType = DBUtil.getCharTypeName(getConnection());

        DBUtil.fillColumn(getConnection(), "EgaisTransactionPart", "documentNumber", charType, false, "''");
        DBUtil.fillColumn(getConnection(), "EgaisTransactionPart", "documentItemNumber", "int", false, "0");
    }
}
