/*
 * Renumbers ProductionDocumentItem rows so that the items of each document get num 1, 2, 3 and so
 * on. Nothing happens when the table is absent.
 */
package resto.db.upgrade.script.v2_3;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class UpdateProductionDocumentItemNumField extends UpgradeScript {

    /**
     * row_number restarts at 1 for each document_id. Ordering by a constant leaves it to the
     * database which item gets which number. Updating through the CTE writes rn to the base rows.
     */
    private static final String UPDATE_NUM = "with cte as\n" +
            "   (\n" +
            "       select num, row_number() over(partition by document_id order by (select 1)) as rn\n" +
            "       from ProductionDocumentItem\n" +
            "   )\n" +
            "   update cte \n" +
            "     set num = rn\n";

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "ProductionDocumentItem")) {
            return;
        }
        new QueryBuilder(UPDATE_NUM).execute(getConnection());
    }
}
