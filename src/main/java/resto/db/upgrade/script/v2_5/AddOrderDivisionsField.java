/*
 * Calls DBUtil.fillColumn for the int column OrderPaymentEvent.divisions with value 1 and the flag
 * false.
 */
package resto.db.upgrade.script.v2_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddOrderDivisionsField extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.fillColumn(getConnection(),
            "OrderPaymentEvent", "divisions", "int", false, "1"
        );
    }
}
