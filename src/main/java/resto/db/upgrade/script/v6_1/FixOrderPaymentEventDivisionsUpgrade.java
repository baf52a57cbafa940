/*
 * Changes divisions from 0 to 1 in OrderPaymentEvent, and does nothing when the table or its
 * divisions column is absent.
 */
package resto.db.upgrade.script.v6_1;

import javax.validation.constraints.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class FixOrderPaymentEventDivisionsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "OrderPaymentEvent")) {
            return;
        }
        if (!DBUtil.columnExists(getConnection(), "OrderPaymentEvent", "divisions")) {
            return;
        }

        new QueryBuilder(
                "UPDATE OrderPaymentEvent    \n" +
                "   SET divisions = 1        \n" +
                " WHERE divisions = 0        \n"
        ).execute(getConnection());
    }

    @NotNull
    @Override
    public String getId() {
        // A fixed id returned instead of the inherited getId result; the upgrade framework sees
        // this string as the script's identity.
        return "FixOrderPaymentEventDivisionsUpgrade2";
    }
}
