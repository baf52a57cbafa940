/*
 * Renames one UserEvent event type in place with a single SQL update.
 */
package resto.db.upgrade.script.v1_5;

import resto.db.upgrade.UpgradeScript;

public class RenamePetroleumOrderMovedToDryTableEvent extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        executeUpdate("update UserEvent set eventType='petroleumOrderMovedToDryTable' where eventType='petrolItemMovedToDryTable'");
    }
}
