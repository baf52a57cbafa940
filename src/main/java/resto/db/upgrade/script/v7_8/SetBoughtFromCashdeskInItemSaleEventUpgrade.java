/*
 * Makes ItemSaleEvent.boughtFromCashdesk a NOT NULL boolean column and fills it only where it is
 * NULL. Without an incomeSupplier column every such row gets false. Otherwise the value is worked
 * out per row from dishSum, dishAmount and incomeSupplier.
 */
package resto.db.upgrade.script.v7_8;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(
        table = "ItemSaleEvent",
        dateColumn = "date",
        columnsUpdater = true
)
public class SetBoughtFromCashdeskInItemSaleEventUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() {
        String booleanTypeName = DBUtil.getBooleanTypeName(getConnection());

        // The CASE expression in the other branch reads incomeSupplier, so it can only be used
        // when that column is present.
        if (!DBUtil.columnExists(getConnection(), "ItemSaleEvent", "incomeSupplier")) { //Поля incomeSupplier может не быть в таблице
            new ColumnsUpdater(this)
                    .updateTable("ItemSaleEvent")
                    .column("boughtFromCashdesk")
                    .makeNotNull()
                    .setType(booleanTypeName)
                    .fillWith("?", false)
                    .whereColumnIsNull()
                    .run();
        } else {
            // The four parameters bind in order. When dishSum or dishAmount is zero, the row is
            // true if incomeSupplier is set and false if not. Otherwise it is true only when
            // dishAmount and dishSum have different signs. Examples: amount 2 and sum -10 give
            // true; amount 2 and sum 10 give false; sum 0 with a supplier gives true.
            new ColumnsUpdater(this)
                    .updateTable("ItemSaleEvent")
                    .column("boughtFromCashdesk")
                    .makeNotNull()
                    .setType(booleanTypeName)
                    .fillWith("                                                                                    \n" +
                                    "           CASE WHEN dishSum = 0 OR dishAmount = 0                                  \n" +
                                    "                THEN CASE WHEN incomeSupplier IS NOT NULL        THEN ? ELSE ? END  \n" +
                                    "                ELSE CASE WHEN SIGN(dishAmount) <> SIGN(dishSum) THEN ? ELSE ? END  \n" +
                                    "           END                                                                        ",
                            true, false, true, false)
                    .whereColumnIsNull()
                    .run();
        }
    }
}
