/*
 * For Customer rows that have a name and some counteragent data (code, accounting reason code or
 * address) but no counteragentInfo_name, copies name into counteragentInfo_name. It also sets
 * those rows' revision to one above the current DBVersion revision and clears lastModifyNode.
 * Nothing runs when the Customer table does not exist.
 */
package resto.db.upgrade.script.v7_8;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(
        table = "Customer",
        dateColumn = "",
        columnsUpdater = true
)
public class FixCustomerCounteragentNameUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {

        // The update runs only when the table exists.
        if (DBUtil.tableExists(getConnection(), "Customer")) {
            // All three column assignments share the single where condition, so revision and
            // lastModifyNode change only on the rows whose counteragentInfo_name is filled here.
            new ColumnsUpdater(this)
                    .updateTable("Customer")
                    .column("counteragentInfo_name")
                    .fillWith("name")
                    .column("revision")
                    .fillWith("(SELECT revision + 1 FROM DBVersion)")
                    .column("lastModifyNode")
                    .fillWith("NULL")
                    .where("(counteragentInfo_name IS NULL                           \n" +
                            "   AND name IS NOT NULL                                  \n" +
                            "   AND (counteragentInfo_code IS NOT NULL                \n" +
                            "    OR counteragentInfo_accountingReasonCode IS NOT NULL \n" +
                            "    OR counteragentInfo_address IS NOT NULL))"
                    ).run();
        }
    }
}
