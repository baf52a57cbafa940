/*
 * Reconciles the status of session documents with the accounting transactions that point at them.
 * The ids of all documents that have transactions are first collected into RestoTemp, tagged with
 * a fixed request id. Then, for each table in TABLES that exists, documents with a sessionId go
 * from status 1 to 2 when they have no transaction, and from 2 to 0 when they have one. A
 * localized note is appended to the comment of every changed row. The SQL for PostgreSQL differs
 * from the SQL for other dialects only in how it builds the comment string.
 */
package resto.db.upgrade.script.v6_3;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.script.helpers.RestoTempHelper;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

/**
 * Помечает на удаление проведенные документы смены, на которые нет проводок.
 * Также отменяет удаление документов смены, на которые проводки есть.
 */
public class FixReprocessedDocumentsUpgrade extends UpgradeScript {
    /**
     * Document tables handled one after another. Each name is formatted straight into the UPDATE
     * text, so every entry must be a real table name; a table that does not exist is skipped at
     * run time.
     */
    private final static String TABLES[] = new String[]{
            "IncomingInventory",
            "IncomingInvoice",
            "IncomingReturnedInvoice",
            "IncomingService",
            "InternalTransfer",
            "OutgoingInvoice",
            "OutgoingService",
            "ProductionDocument",
            "SalesDocument",
            "TransformationDocument",
            "WriteoffDocument"
    };

    /**
     * Tags the RestoTemp rows this script writes. The same value is formatted into the INSERT and
     * into every subquery, so the updates only read ids that this script collected.
     */
    private final static Guid DOCUMENT_IDS_REQUEST_ID = Guid.parseUUID("a1712e56-9309-408e-a7da-be866d83758f");

    @Override
    public void runUpgradeScript() throws Exception {
        // The GUID and character type names for this dialect, used when the sessionId and comment
        // columns are created below.
        String guidType = DBUtil.getGuidTypeName(getConnection());
        String charTypeName = DBUtil.getCharTypeName(getConnection());

        // Runs before the INSERT, so RestoTemp holds only the rows this script is about to add
        // under its request id.
        RestoTempHelper.ensureRestoTempExistsAndEmpty(getConnection());

        // Заполняем RestoTemp документами, на которые есть проводки
        QueryBuilder getTransactionDocsQb = new QueryBuilder(String.format(
                "INSERT INTO RestoTemp(requestId, valueId)                \n" +
                        "     SELECT '%s'                                         \n" +
                        "          , documentId                                   \n" +
                        "       FROM AccountingTransaction                        \n" +
                        "      WHERE documentId IS NOT NULL                       \n" +
                        "   GROUP BY documentId                                   \n" +
                        ";                                                        \n", DOCUMENT_IDS_REQUEST_ID));
        // GROUP BY puts each document id in RestoTemp once. The IS NOT NULL filter also matters: a
        // NULL valueId would make every NOT IN test below match no rows, and then nothing would
        // change status.
        executeUpdate(getTransactionDocsQb);

        // Each table goes through both updates before the next table starts, and all of them share
        // the single set of ids collected above.
        for (String tableName : TABLES) {

            // Если таблица отсутствует, документ этого типа не рассматриваем
            if (!DBUtil.tableExists(getConnection(), tableName)) {
                // The return value of format is not used; the call is made only to log the
                // message.
                log().info.format("Table not present, skipping table: %s", tableName);
                continue;
            }

            // Both UPDATEs read sessionId and write comment, so these columns must exist or the
            // statements fail on that table.
            DBUtil.createColumnIfNotExists(getConnection(), tableName, "sessionId", guidType);
            DBUtil.createColumnIfNotExists(getConnection(), tableName, "comment", charTypeName);

            // The localized texts go in through the ? placeholder rather than into the formatted
            // SQL, while the table name and the request id are formatted into it.
            String deleteComment = LocalizationUtil.getMessage(RestoServerResources.UPGRADESCRIPT_SPRT_21735_DELETE);
            String unDeleteComment = LocalizationUtil.getMessage(RestoServerResources.UPGRADESCRIPT_SPRT_21735_UNDELETE);

            // Помечаем на удаление документы смены без проводок и восстанавливаем удаленные документы с проводками
            if (DBUtil.isPostgreSQL(getConnection())) {
                // PostgreSQL needs the explicit CAST so that CONCAT knows the parameter's type.
                // LEFT keeps the first 255 characters, so a 250-character comment plus a space and
                // a 20-character note is cut to 255, losing the end of the note.
                QueryBuilder deleteQb = new QueryBuilder(String.format(
                        "UPDATE %s                                            \n" +
                                "   SET comment = LEFT(CONCAT(comment, ' ', CAST(? AS text)), 255)\n" +
                                "     , status = 2                                    \n" +
                                " WHERE sessionId IS NOT NULL                         \n" +
                                "   AND status = 1                                    \n" +
                                "   AND id NOT IN (                                   \n" +
                                "            SELECT valueId                           \n" +
                                "              FROM RestoTemp                         \n" +
                                "             WHERE requestId = '%s')                 \n" +
                                ";                                                    \n",
                        tableName, DOCUMENT_IDS_REQUEST_ID), deleteComment);
                // The two updates cannot touch the same row: this one changes only ids missing
                // from RestoTemp, and the next changes only ids present there. Running them in
                // either order gives the same result.
                executeUpdate(deleteQb);

                // A document in status 2 that does have a transaction goes back to status 0 and
                // gets the undelete note. Documents in status 1 that have transactions keep their
                // status.
                QueryBuilder unDeleteQb = new QueryBuilder(String.format(
                        "UPDATE %s                                            \n" +
                                "   SET comment = LEFT(CONCAT(comment, ' ', CAST(? AS text)), 255)\n" +
                                "     , status = 0                                    \n" +
                                " WHERE sessionId IS NOT NULL                         \n" +
                                "   AND status = 2                                    \n" +
                                "   AND id IN (                                       \n" +
                                "            SELECT valueId                           \n" +
                                "              FROM RestoTemp                         \n" +
                                "             WHERE requestId = '%s')                 \n" +
                                ";                                                    \n",
                        tableName, DOCUMENT_IDS_REQUEST_ID), unDeleteComment);
                executeUpdate(unDeleteQb);
            }
            else {
                // Other dialects build the comment with the + operator in place of CONCAT and a
                // cast. The WHERE clauses and status values are the same as in the PostgreSQL
                // branch.
                QueryBuilder deleteQb = new QueryBuilder(String.format(
                        "UPDATE %s                                            \n" +
                                "   SET comment = LEFT(comment + ' ' + ?, 255)        \n" +
                                "     , status = 2                                    \n" +
                                " WHERE sessionId IS NOT NULL                         \n" +
                                "   AND status = 1                                    \n" +
                                "   AND id NOT IN (                                   \n" +
                                "            SELECT valueId                           \n" +
                                "              FROM RestoTemp                         \n" +
                                "             WHERE requestId = '%s')                 \n" +
                                ";                                                    \n",
                        tableName, DOCUMENT_IDS_REQUEST_ID), deleteComment);
                executeUpdate(deleteQb);

                QueryBuilder unDeleteQb = new QueryBuilder(String.format(
                        "UPDATE %s                                            \n" +
                                "   SET comment = LEFT(comment + ' ' + ?, 255)        \n" +
                                "     , status = 0                                    \n" +
                                " WHERE sessionId IS NOT NULL                         \n" +
                                "   AND status = 2                                    \n" +
                                "   AND id IN (                                       \n" +
                                "            SELECT valueId                           \n" +
                                "              FROM RestoTemp                         \n" +
                                "             WHERE requestId = '%s')                 \n" +
                                ";                                                    \n",
                        tableName, DOCUMENT_IDS_REQUEST_ID), unDeleteComment);
                executeUpdate(unDeleteQb);
            }
        }
        // Runs once more after every table is processed, so the collected ids do not stay in
        // RestoTemp after the script ends.
        RestoTempHelper.ensureRestoTempExistsAndEmpty(getConnection());
    }
}
