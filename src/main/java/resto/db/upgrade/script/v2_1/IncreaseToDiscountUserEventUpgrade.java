/*
 * Renames the user event type orderIncreased to orderDiscounted in every matching UserEvent row,
 * using a single update.
 */
package resto.db.upgrade.script.v2_1;

import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class IncreaseToDiscountUserEventUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        executeUpdate(new QueryBuilder("update UserEvent set eventType = 'orderDiscounted' where eventType = 'orderIncreased' "));
    }
}
