/*
 * Marks every PointOfSale row in the entity table as changed, in one SQL statement. Its revision
 * is set to one past the DBVersion revision and its lastModifyNode is cleared.
 */
package resto.db.upgrade.script.v1_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ForcePointOfSaleExportUpgrade extends UpgradeScript{
    @Override
    public void runUpgradeScript() throws Exception {
        // The subquery must return a single row, and all matched rows receive the same new
        // revision.
        DBUtil.execute(getConnection(), "UPDATE entity                                           \n" +
                "   SET revision = (SELECT revision + 1 FROM DBVersion)  \n" +
                "     , lastModifyNode = NULL                            \n" +
                " WHERE type = 'PointOfSale'                             \n");

    }
}
