/*
 * Sets DeliveryOrderItem.rank to a nullable int column and writes 0 into rows where it is null;
 * the script exits when the table is absent.
 */
package resto.db.upgrade.script.v7_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(table = "DeliveryOrderItem", dateColumn = "", columnsUpdater = true)
public class SetDeliveryOrderItemRankUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "DeliveryOrderItem")) {
            return;
        }
        // Existing non-null ranks keep their values; only null rows receive 0.
        new ColumnsUpdater(this).updateTable("DeliveryOrderItem")
                .column("rank").makeNullable().setType("int").fillWith("0").whereColumnIsNull()
                .run();
    }

    @Override
    public @NotNull
    String getId() {
        // A fixed string distinct from the class name, so renaming the class leaves this id
        // unchanged.
        return "SetDeliveryOrderItemRankUpgrade2";
    }
}
