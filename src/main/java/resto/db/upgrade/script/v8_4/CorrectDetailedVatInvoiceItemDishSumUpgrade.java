/*
 * Recomputes dishSum in DetailedVatInvoiceItem as sumWithVat plus discountSum minus increaseSum
 * for rows where the stored value differs. It returns without change if the table or any of the
 * four columns is absent.
 */
package resto.db.upgrade.script.v8_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(
        table = "DetailedVatInvoiceItem",
        columnsUpdater = true,
        dateColumn = ""
)
//Изменение данных в колонке dishsum в таблице DetailedVatInvoiceItem
public class CorrectDetailedVatInvoiceItemDishSumUpgrade extends UpgradeScript{
    @Override
    public void runUpgradeScript() throws Exception {
        if(!DBUtil.tableExists(getConnection(),"DetailedVatInvoiceItem")){
            return;
        }

        // All four columns are checked because the fill and where expressions refer to each of
        // them.
        if(!DBUtil.columnsExist(getConnection(),"DetailedVatInvoiceItem",new String[]{
                "dishSum","sumWithVat","discountSum","increaseSum"
        })){
            return;
        }

        // Example: sumWithVat 100, discountSum 10 and increaseSum 5 give dishSum 105; rows that
        // already hold that value are not rewritten.
        new ColumnsUpdater(this)
                .updateTable("DetailedVatInvoiceItem")
                .column("dishSum")
                .fillWith("sumWithVat + discountSum - increaseSum")
                .where("dishSum <> sumWithVat + discountSum - increaseSum")
                .run();
    }
}
