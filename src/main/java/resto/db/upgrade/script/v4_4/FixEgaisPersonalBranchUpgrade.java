/*
 * Moves quantity into amount in two EGAIS item tables and then drops quantity. It also replaces
 * null documentNumber values with 0 in EgaisBalanceDocument. Each step runs only if its column
 * exists.
 */
package resto.db.upgrade.script.v4_4;

import static resto.db.DBUtil.columnExists;
import static resto.db.DBUtil.dropColumnIfExists;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;

/**
 * Заменяет quantity на amount
 */
public class FixEgaisPersonalBranchUpgrade extends UpgradeScript {

    private static final String CHANGE_ID = "FixEgaisPersonalBranchUpgrade2";

    @Override
    public void runUpgradeScript() throws Exception {
        // The copy fills amount only where it is null, so existing amounts are kept. The column is
        // dropped only after the copy.
        if (columnExists(getConnection(), "EgaisBalanceDocumentItem", "quantity")) {
            executeUpdate("UPDATE EgaisBalanceDocumentItem SET amount = quantity WHERE amount IS NULL");
            dropColumnIfExists(getConnection(), "EgaisBalanceDocumentItem", "quantity");
        }

        if (columnExists(getConnection(), "EgaisShopTransferItem", "quantity")) {
            executeUpdate("UPDATE EgaisShopTransferItem SET amount = quantity WHERE amount IS NULL");
            dropColumnIfExists(getConnection(), "EgaisShopTransferItem", "quantity");
        }

        if (columnExists(getConnection(), "EgaisBalanceDocument", "documentNumber")) {
            executeUpdate("UPDATE EgaisBalanceDocument SET documentNumber = 0 WHERE documentNumber IS NULL");
        }
    }

    /**
     * getId returns the fixed CHANGE_ID, so that string rather than the base class's id identifies
     * this script.
     */
    @NotNull
    @Override
    public String getId() {
        return CHANGE_ID;
    }

}
