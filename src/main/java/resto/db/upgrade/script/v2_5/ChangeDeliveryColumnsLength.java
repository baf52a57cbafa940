/*
 * Resizes text columns in CustomersAddresses, AbstractDeliveryOrder, Customer and Delivery to
 * nvarchar(500), with each table guarded by an existence check. The comment columns of
 * AbstractDeliveryOrder and Customer are first cut to 500 characters, because narrowing a column
 * below the length of stored data fails. getId reports ChangeDeliveryColumnsLength500 as the
 * script's identifier.
 */
package resto.db.upgrade.script.v2_5;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ChangeDeliveryColumnsLength extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        if (DBUtil.tableExists(getConnection(), "CustomersAddresses")) {
            DBUtil.alterColumnIfExists(getConnection(), "CustomersAddresses", "addresses_element_additionalInfo",
                    "nvarchar(500)", false);
        }

        if (DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder")) {
            DBUtil.alterColumnIfExists(getConnection(), "AbstractDeliveryOrder", "address_additionalInfo",
                    "nvarchar(500)", false);
            // Must precede the alter. A 700-character comment keeps characters 1 to 500, since SQL
            // SUBSTRING is 1-based.
            DBUtil.execute(getConnection(), "update AbstractDeliveryOrder set comment = substring(comment,1,500) where len(comment) > 500");
            DBUtil.alterColumnIfExists(getConnection(), "AbstractDeliveryOrder", "comment", "nvarchar(500)", false);
        }

        if (DBUtil.tableExists(getConnection(), "Customer")) {
            DBUtil.execute(getConnection(), "update Customer set comment = substring(comment,1,500) where len(comment) > 500");
            DBUtil.alterColumnIfExists(getConnection(), "Customer", "comment", "nvarchar(500)", false);
        }

        if (DBUtil.tableExists(getConnection(), "Delivery")) {
            DBUtil.alterColumnIfExists(getConnection(), "Delivery", "address_additionalInfo", "nvarchar(500)", false);
            DBUtil.alterColumnIfExists(getConnection(), "Delivery", "comment", "nvarchar(500)", false);
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "ChangeDeliveryColumnsLength500";
    }
}
