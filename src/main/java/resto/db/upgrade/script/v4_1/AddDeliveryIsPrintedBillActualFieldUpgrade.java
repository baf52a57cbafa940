/*
 * Adds an isPrintedBillActual tinyint column to Delivery and starts it with each row's billPrinted
 * value.
 */
package resto.db.upgrade.script.v4_1;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeliveryIsPrintedBillActualFieldUpgrade extends UpgradeScript {

    private static final String TABLE = "Delivery";
    private static final String COLUMN = "isPrintedBillActual";
    private static final String QUERY = "UPDATE " + TABLE + " SET " + COLUMN + " = billPrinted";

    @Override
    public void runUpgradeScript() throws Exception {
        if(!DBUtil.tableExists(getConnection(), TABLE)) return;

        // Without billPrinted there is nothing to copy from, so the script does nothing, not even
        // create the new column.
        if(!DBUtil.columnExists(getConnection(), TABLE, "billPrinted")) return;

        //create column
        if(!DBUtil.columnExists(getConnection(), TABLE, COLUMN)){
            DBUtil.createNullableColumn(getConnection(), TABLE, COLUMN, "tinyint");
        }
		
		//copy value from billPrinted
		DBUtil.execute(getConnection(), QUERY);

		// The alter comes after the copy has filled the existing rows.
		DBUtil.alterColumnIfExists(getConnection(), TABLE, COLUMN, "tinyint", true);
    }

}
