/*
 * On a replicating RMS that has a Reserve table, sets revision to one above DBVersion's revision
 * and clears lastModifyNode. This is applied to all reserves, to the customers referenced by
 * reserves, and to entity rows of types Table, RestaurantSection and Group.
 */
package resto.db.upgrade.script.v3_6;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ReplicateOldReservesUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // A server that is not replicating returns here without any change.
        if (!isReplicatingRMS())
            return;

        // Without a Reserve table, the Customer and entity updates are skipped as well.
        if (!DBUtil.tableExists(getConnection(), "Reserve"))
            return;

        // помечаем все бронирования как обновленные
        executeUpdate(
                "UPDATE Reserve                                          \n" +
                "   SET revision = (SELECT revision + 1 FROM DBVersion)  \n" +
                "     , lastModifyNode = NULL                            \n");

        // помечаем всех "заказчиков" бронирований как обновленных
        if (DBUtil.tableExists(getConnection(), "Customer")) {
            // Only customers that appear as customerId in some reserve are marked. A NULL
            // customerId in the subquery matches no id.
            executeUpdate(
                    "UPDATE Customer                                         \n" +
                    "   SET revision = (SELECT revision + 1 FROM DBVersion)  \n" +
                    "     , lastModifyNode = NULL                            \n" +
                    " WHERE id IN (SELECT DISTINCT customerId FROM Reserve)  \n");
        }

        // помечаем столы, секции и группы как обновленные
        executeUpdate(
                "UPDATE entity                                           \n" +
                "   SET revision = (SELECT revision + 1 FROM DBVersion)  \n" +
                "     , lastModifyNode = NULL                            \n" +
                " WHERE type IN ('Table', 'RestaurantSection', 'Group')  \n");
    }
}
