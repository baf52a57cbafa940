/*
 * Sets toDeleteRequest on UtmDocumentStatus rows in a single UPDATE, and does nothing when the
 * table is absent.
 */
package resto.db.upgrade.script.v4_4;

import static resto.db.DBUtil.columnExists;
import static resto.db.DBUtil.execute;
import static resto.db.DBUtil.isPostgreSQL;
import static resto.db.DBUtil.tableExists;

import resto.db.upgrade.UpgradeScript;

/**
 * Проставляет признак toDeleteRequest статусам документов УТМ, у которых нет неудачных попыток обработки
 */
public class EgaisUtmStatusSetToDeleteRequestUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (!tableExists(getConnection(), "UtmDocumentStatus")) return;
        // The boolean literal depends on the database: TRUE on PostgreSQL and 1 otherwise. If
        // badAttemptsToProcessRequest exists, only rows with zero bad attempts are marked. Without
        // that column the WHERE part is empty and every row is set.
        execute(getConnection(), String.format(
                "UPDATE UtmDocumentStatus SET toDeleteRequest = %s %s",
                isPostgreSQL(getConnection()) ? "TRUE" : "1",
                columnExists(getConnection(), "UtmDocumentStatus", "badAttemptsToProcessRequest") ?
                        "WHERE badAttemptsToProcessRequest = 0" : ""
        ));
    }
}
