/*
 * Drops ten customer and contact columns from the Reserve table. It skips everything when the
 * table is missing and skips each column that is already absent.
 */
package resto.db.upgrade.script.v2_0.changeDeliveryAndReserveModels;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Обновление, удаляющее ненужные поля из резервов.
 */
public class DeleteUnusedColumnsFromReserves extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "Reserve"))
            return;
        deleteReserveColumn("email");
        deleteReserveColumn("name");
        deleteReserveColumn("nick");
        deleteReserveColumn("phoneNo");
        deleteReserveColumn("surname");
        deleteReserveColumn("userComments");
        deleteReserveColumn("customer_addressCurrentId");
        deleteReserveColumn("customer_customer");
        deleteReserveColumn("customer_emailCurrentId");
        deleteReserveColumn("customer_phoneCurrentId");
    }

    /**
     * Checking first keeps the script repeatable: a second run finds none of the listed columns
     * and drops nothing.
     */
    private void deleteReserveColumn(String columnName) {
        if (DBUtil.columnExists(getConnection(), "Reserve", columnName))
            DBUtil.dropColumn(getConnection(), "Reserve", columnName);
    }
}
