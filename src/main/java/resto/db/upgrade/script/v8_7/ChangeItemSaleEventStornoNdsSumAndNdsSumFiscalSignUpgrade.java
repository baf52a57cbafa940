package resto.db.upgrade.script.v8_7;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

/**
 * Сумма НДС и финансовая (фискальная) сумма НДС для сторнированных пунктов приводятся к отрицательному знаку.<p/>
 * Сторнированным считаются пункты, для которых сумма блюда стала строго отрицательной.
 */
@AcceleratedUpgrade(table = "ItemSaleEvent",
        dateColumn = "date",
        columnsUpdater = true
)
public class ChangeItemSaleEventStornoNdsSumAndNdsSumFiscalSignUpgrade extends UpgradeScript {

    /**
     * Only sold lines with strictly negative dishSum count as reversed, so zero-sum lines keep
     * their sign.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.columnsExist(
                getConnection(),
                "ItemSaleEvent",
                "dishSum",
                "ndsSum",
                "ndsSumFiscal")) {
            return;
        }

        new ColumnsUpdater(this).updateTable("ItemSaleEvent")
                .column("ndsSum")
                    .fillWith("CASE WHEN ndsSum > 0 THEN -ndsSum ELSE ndsSum END")
                .column("ndsSumFiscal")
                    .fillWith("CASE WHEN ndsSumFiscal > 0 THEN -ndsSumFiscal ELSE ndsSumFiscal END")
                .where("dishSum < 0 AND (ndsSum  > 0 OR ndsSumFiscal > 0)").run();
    }
}
