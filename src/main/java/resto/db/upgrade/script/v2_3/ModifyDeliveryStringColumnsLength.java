/*
 * Sets four free-text delivery columns to nvarchar(1000): the order's problem and comment, the
 * customer comment and the item's deletion comment, each with false as the last argument.
 */
package resto.db.upgrade.script.v2_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ModifyDeliveryStringColumnsLength extends UpgradeScript

{
    @Override
    public void runUpgradeScript() throws Exception
    {
        DBUtil.alterColumnIfExists(getConnection(), "AbstractDeliveryOrder", "problem_problem", "nvarchar(1000)", false);
        DBUtil.alterColumnIfExists(getConnection(), "AbstractDeliveryOrder", "comment", "nvarchar(1000)", false);
        DBUtil.alterColumnIfExists(getConnection(), "Customer", "comment", "nvarchar(1000)", false);
        DBUtil.alterColumnIfExists(getConnection(), "DeliveryOrderItem", "deletionMethod_comment", "nvarchar(1000)", false);
    }
}
