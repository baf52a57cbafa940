/*
 * Repairs automatic incoming invoices that are not editable and belong to a UserActionEvent of
 * dtype 'CSE' with a closeDate, by running three SQL statements in a fixed order. The first
 * statement records a DeletedEntity row for each zero-sum 'IIPAY' AccountingTransaction of such an
 * invoice. The second deletes those transactions. The third sets editable to automatic on the same
 * invoices. All three select invoices by editable = 0, so the UPDATE has to run last: once it
 * runs, the first two statements would no longer find those invoices.
 */
package resto.db.upgrade.script.v6_3;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Исправление редактируемости входящих накладных и удаление бисовых проведений
 */
public class FixIncomingInvoiceEditableUpgrade extends UpgradeScript {

    /**
     * Returns a fixed literal that the UpgradeScript base uses as this script's identifier; it
     * does not match the class name, so changing it changes the identity the script is known by.
     */
    @Override
    @NotNull
    public String getId() {
        return "FixIncomingInvoiceEditableUpgrade3";
    }

    /**
     * Does nothing unless IncomingInvoice exists, makes sure the columns the SQL reads and writes
     * exist, then runs the insert, delete and update through the base class's executeUpdate.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        // Every statement below joins or updates IncomingInvoice, so without this check they would
        // fail on a database that lacks the table.
        if (!DBUtil.tableExists(getConnection(), "IncomingInvoice")) {
            log().info("Table IncomingInvoice not present, skipping upgrade");
            return;
        }

        // The dialect's GUID-generating function is spliced into the INSERT text, so the database
        // makes a new DeletedEntity id for each selected transaction row.
        String newId = DBUtil.getGuidNewIdFunction(getConnection());
        String guidType = DBUtil.getGuidTypeName(getConnection());
        // The join on ii.sessionId needs this column, and the INSERT writes
        // DeletedEntity.departmentId, so both columns are created or altered with the dialect's
        // GUID type before any SQL refers to them.
        DBUtil.createOrAlterColumn(getConnection(), "IncomingInvoice", "sessionId", guidType, true);
        // Each DeletedEntity row gets the DBVersion revision plus one, a NULL lastModifyNode and
        // entityType 'AccountingTransaction'. The updated invoice takes the larger of its own
        // revision and the matched event's revision, so an invoice at revision 40 whose event is
        // at 55 ends at 55. The CAST(... AS INT) comparisons let the automatic and editable flags
        // be tested against 1 and 0 in either dialect.
        DBUtil.createOrAlterColumn(getConnection(), "DeletedEntity", "departmentId", guidType, true);

        // Создаем записи об удалении автоматических трансакций проведения БИС
        executeUpdate("INSERT INTO DeletedEntity(                                   \n" +
                "       id                                                    \n" +
                "     , lastModifyNode                                        \n" +
                "     , revision                                              \n" +
                "     , created                                               \n" +
                "     , deletedEntityId                                       \n" +
                "     , departmentId                                          \n" +
                "     , entityType                                            \n" +
                ")                                                            \n" +
                "SELECT " + newId + "                                 \n" +
                "     , NULL                                                  \n" +
                "     , (SELECT revision + 1 FROM DBVersion)                  \n" +
                "     , CURRENT_TIMESTAMP                                     \n" +
                "     , at.id                                                 \n" +
                "     , at.department                                         \n" +
                "     , 'AccountingTransaction'                               \n" +
                "  FROM AccountingTransaction at                              \n" +
                " WHERE sum = 0                                               \n" +
                "   AND type = 'IIPAY'                                        \n" +
                "   AND documentId IN (                                       \n" +
                "SELECT ii.id                                                 \n" +
                "  FROM IncomingInvoice ii                                    \n" +
                "  JOIN UserActionEvent cse ON ii.sessionId = cse.session_id  \n" +
                " WHERE CAST(ii.automatic AS INT) = 1                         \n" +
                "   AND CAST(ii.editable AS INT) = 0                          \n" +
                "   AND cse.dtype = 'CSE'                                     \n" +
                "   AND cse.closeDate IS NOT NULL                             \n" +
                ");                                                           \n");

        // Удаляем автоматические трансакции проведения БИС
        executeUpdate("DELETE                                                       \n" +
                "  FROM AccountingTransaction                                 \n" +
                " WHERE sum = 0                                               \n" +
                "   AND type = 'IIPAY'                                        \n" +
                "   AND documentId IN (                                       \n" +
                "SELECT ii.id                                                 \n" +
                "  FROM IncomingInvoice ii                                    \n" +
                "  JOIN UserActionEvent cse ON ii.sessionId = cse.session_id  \n" +
                " WHERE CAST(ii.automatic AS INT) = 1                         \n" +
                "   AND CAST(ii.editable AS INT) = 0                          \n" +
                "   AND cse.dtype = 'CSE'                                     \n" +
                "   AND cse.closeDate IS NOT NULL                             \n" +
                ");                                                           \n");

        // Меняем editable на значение automatic для нередактируемых автоматических БИС из закрытых смен
        executeUpdate("WITH i AS (                                                           \n" +
                "SELECT ii.id invoiceId                                                \n" +
                "     , CASE WHEN ii.revision > cse.revision                           \n" +
                "            THEN ii.revision ELSE cse.revision END maxRevision        \n" +
                "  FROM IncomingInvoice ii                                             \n" +
                "  JOIN UserActionEvent cse ON ii.sessionId = cse.session_id           \n" +
                " WHERE CAST(ii.automatic AS INT) = 1                                  \n" +
                "   AND CAST(ii.editable AS INT) = 0                                   \n" +
                "   AND cse.dtype = 'CSE'                                              \n" +
                "   AND cse.closeDate IS NOT NULL                                      \n" +
                ")                                                                     \n" +
                "UPDATE IncomingInvoice                                                \n" +
                "   SET editable = automatic                                           \n" +
                "     , lastModifyNode = NULL                                          \n" +
                "     , revision = (SELECT maxRevision FROM i WHERE i.invoiceId = id)  \n" +
                " WHERE id IN (SELECT invoiceId FROM i)                                \n" +
                ";                                                                     \n");
    }
}
