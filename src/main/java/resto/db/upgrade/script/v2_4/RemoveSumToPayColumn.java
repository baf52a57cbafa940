/*
 * Drops sumToPay from AbstractDeliveryOrder only when both the table and the column exist, so a
 * database lacking either is left untouched.
 */
package resto.db.upgrade.script.v2_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Удаляем необходимость в колонке - sumToPay
 */
public class RemoveSumToPayColumn extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "AbstractDeliveryOrder") &&
                DBUtil.columnExists(getConnection(), "AbstractDeliveryOrder", "sumToPay")) {
            DBUtil.dropColumn(getConnection(), "AbstractDeliveryOrder", "sumToPay");
        }
    }
}
