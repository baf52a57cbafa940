/*
 * Deletes discount accounting transactions (type 'DISC') that carry a modify node, a document and
 * a document item but have no userModified mark.
 */
package resto.db.upgrade.script.v2_0;

import java.sql.Connection;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Удаляет дублированные скидочные проводки (type = 'DISC'), не изменённые пользователем.
 */
public class FixReplicatedDiscounts extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        Connection con = getConnection();
        // The DELETE names all five columns, so it runs only when each of them exists. An older
        // schema that lacks any one of them is left unchanged.
        if(DBUtil.columnsExist(con, "AccountingTransaction", "userModified", "type",
                                    "lastModifyNode", "documentId", "documentItemId")){

            DBUtil.execute(con, "DELETE FROM AccountingTransaction " +
                    "WHERE type = 'DISC' AND userModified IS NULL AND " +
                    "lastModifyNode IS NOT NULL AND " +
                    "documentId IS NOT NULL AND " +
                    "documentItemId IS NOT NULL");
        }
    }

}
