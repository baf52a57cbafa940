/*
 * Adds six counteragent full-address columns to the Customer table, but only when that table
 * exists. The character type name for each length comes from DBUtil, so it matches the connected
 * database.
 */
package resto.db.upgrade.script.v7_6;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddCounteragentFullAddressToCustomerUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        // Each type name is resolved once per length and reused: 60 for city and street, 2 for
        // country and region, 8 for house and 5 for post code.
        String char60Type = DBUtil.getCharTypeName(getConnection(), 60);
        String char2Type = DBUtil.getCharTypeName(getConnection(), 2);
        String char8Type = DBUtil.getCharTypeName(getConnection(), 8);
        String char5Type = DBUtil.getCharTypeName(getConnection(), 5);

        // Without a Customer table there is nothing to alter, so the script does nothing. Every
        // column is passed true as the last argument to createOrAlterColumn.
        if (DBUtil.tableExists(getConnection(), "Customer")) {
            DBUtil.createOrAlterColumn(getConnection(), "Customer", "counteragentInfo_fullAddress_city", char60Type, true);
            DBUtil.createOrAlterColumn(getConnection(), "Customer", "counteragentInfo_fullAddress_country", char2Type, true);
            DBUtil.createOrAlterColumn(getConnection(), "Customer", "counteragentInfo_fullAddress_house", char8Type, true);
            DBUtil.createOrAlterColumn(getConnection(), "Customer", "counteragentInfo_fullAddress_postCode", char5Type, true);
            DBUtil.createOrAlterColumn(getConnection(), "Customer", "counteragentInfo_fullAddress_region", char2Type, true);
            DBUtil.createOrAlterColumn(getConnection(), "Customer", "counteragentInfo_fullAddress_street", char60Type, true);
        }
    }
}
