/*
 * Marks as processed every unprocessed ItemSaleEvent whose session has a UserActionEvent of dtype
 * 'CSE' with a closeDate, then drops the processedInRealtime column.
 */
package resto.db.upgrade.script.v3_8;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class SetItemSaleEventProcessedUpgrade extends UpgradeScript {
    private static final String CHANGE_ID = "SetItemSaleEventProcessedUpgrade2";

    @Override
    public void runUpgradeScript() throws Exception {

        // The condition i.processed != 1 is also false for NULL, so rows with a NULL processed
        // value are not updated.
        executeUpdate("UPDATE ItemSaleEvent                       \n" +
                "   SET ItemSaleEvent.processed = 1         \n" +
                "  FROM (SELECT i.id                        \n" +
                "          FROM UserActionEvent c,          \n" +
                "               ItemSaleEvent i             \n" +
                "         WHERE c.dtype = 'CSE'             \n" +
                "           AND i.session_id = c.session_id \n" +
                "           AND i.processed != 1            \n" +
                "           AND c.closeDate IS NOT NULL) a  \n" +
                " WHERE ItemSaleEvent.id = a.id             \n");
        DBUtil.dropColumnIfExists(getConnection(), "ItemSaleEvent", "processedInRealtime");
    }

    @Override
    @NotNull
    public String getId() {
        return CHANGE_ID;
    }
}
