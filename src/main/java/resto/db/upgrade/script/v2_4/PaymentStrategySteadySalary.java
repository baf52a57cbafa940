/*
 * Fills the PaymentStrategy columns steadySalary and advance with "0", using the
 * numeric-with-precision type that DBUtil reports for this connection.
 */
package resto.db.upgrade.script.v2_4;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class PaymentStrategySteadySalary extends UpgradeScript {

    @Override
    @NotNull
    public String getId() {
        // Overrides the id under which this script is identified.
        return "PaymentStrategySteadySalary2";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        String fieldType = DBUtil.getNumericTypeWithPrecision(getConnection());
        DBUtil.fillColumn(getConnection(), "PaymentStrategy", "steadySalary", fieldType, true, "0");
        DBUtil.fillColumn(getConnection(), "PaymentStrategy", "advance", fieldType, true, "0");
    }
}
