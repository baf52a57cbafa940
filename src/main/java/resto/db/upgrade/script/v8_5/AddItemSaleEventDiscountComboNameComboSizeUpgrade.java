/*
 * Adds comboName, comboId and comboSize columns to ItemSaleEventDiscount. Then, if the older
 * isCombo column still exists, copies it into a not-null integer comboAmount column and drops
 * isCombo. The annotation marks the table, dated by itemSaleEventDate, for the accelerated path
 * using the columns updater.
 */
package resto.db.upgrade.script.v8_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(
        table = "ItemSaleEventDiscount",
        dateColumn = "itemSaleEventDate",
        columnsUpdater = true
)
public class AddItemSaleEventDiscountComboNameComboSizeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception  {
        if (!DBUtil.tableExists(getConnection(), "ItemSaleEventDiscount")) {
            return;
        }

        String charType = DBUtil.getCharTypeName(getConnection());
        String guidType = DBUtil.getGuidTypeName(getConnection());

        DBUtil.createColumnIfNotExists(getConnection(), "ItemSaleEventDiscount", "comboName", charType);
        DBUtil.createColumnIfNotExists(getConnection(), "ItemSaleEventDiscount", "comboId", guidType);
        DBUtil.createColumnIfNotExists(getConnection(), "ItemSaleEventDiscount", "comboSize", guidType);

        // Only a run that still finds isCombo does the conversion; once isCombo is dropped, later
        // runs skip this block, so the copy happens at most once.
        if (DBUtil.columnExists(getConnection(), "ItemSaleEventDiscount", "isCombo")) {

            new ColumnsUpdater(this)
                    .updateTable("ItemSaleEventDiscount")
                      .column("comboAmount")
                        .makeNotNull()
                        .setType("int")
                        .fillWith("CAST (isCombo AS INT)")
                        .whereColumnIsNull()
                    .run();

            // The column is dropped only after the fill, because the fill expression reads it.
            DBUtil.dropColumnIfExists(getConnection(), "ItemSaleEventDiscount", "isCombo");
        }
    }

}
