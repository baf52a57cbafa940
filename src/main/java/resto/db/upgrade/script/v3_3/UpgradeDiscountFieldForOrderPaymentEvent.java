/*
 * Rewrites the stored discount XML in OrderPaymentEvent with one SQL update. A value that starts
 * with "<r>" has that tag replaced by an r tag carrying cls="Discount"; all other values, and
 * nulls, are left as they are.
 */
package resto.db.upgrade.script.v3_3;

import resto.db.upgrade.UpgradeScript;

public class UpgradeDiscountFieldForOrderPaymentEvent extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // stuff removes the 3 characters at the position charindex finds, which is exactly the
        // "<r>" tag. Rows already rewritten start with "<r cls" and fail the like test, so a
        // second run changes nothing.
        executeUpdate("update OrderPaymentEvent\n" +
                "  set discount = case\n" +
                "                  when discount like '<r>%' then \n" +
                "                            stuff(\n" +
                "                            cast(discount as nvarchar(MAX)),\n" +
                "                            charindex('<r>', cast(discount as nvarchar(MAX))), 3,\n" +
                "                            '<r cls=\"Discount\">')\n" +
                "                  else discount\n" +
                "                 end\n" +
                "where discount is not null");
    }
}
