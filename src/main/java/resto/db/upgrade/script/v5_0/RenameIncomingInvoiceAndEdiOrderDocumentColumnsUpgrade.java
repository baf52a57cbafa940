/*
 * Renames the konturId_date and konturId_number columns to ediId_date and ediId_number in
 * IncomingInvoice and EdiOrderDocument, handling each table only if it exists.
 * updateDocumentKonturToEdi checks which of the old and new columns exist and picks a path: merge
 * old into new and drop old, create the new column, or rename old to new. The date pair uses the
 * database's date-time type name and the number pair its character type name; the type matters
 * only when the new column has to be created.
 */
package resto.db.upgrade.script.v5_0;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class RenameIncomingInvoiceAndEdiOrderDocumentColumnsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "IncomingInvoice")) {
            updateDocumentKonturToEdi("IncomingInvoice", "konturId_date", "ediId_date", DBUtil.getDateTimeTypeName(getConnection()));
            updateDocumentKonturToEdi("IncomingInvoice", "konturId_number", "ediId_number", DBUtil.getCharTypeName(getConnection()));
        }

        if (DBUtil.tableExists(getConnection(), "EdiOrderDocument")) {
            updateDocumentKonturToEdi("EdiOrderDocument", "konturId_date", "ediId_date", DBUtil.getDateTimeTypeName(getConnection()));
            updateDocumentKonturToEdi("EdiOrderDocument", "konturId_number", "ediId_number", DBUtil.getCharTypeName(getConnection()));
        }

    }

    /**
     * The three checks are evaluated in sequence against the current schema, so at most one branch
     * does any work. After the first branch drops konturId, the second sees ediId present and the
     * third sees konturId gone. When only ediId exists, no branch runs. For example, a table that
     * has both columns ends up with only ediId, filled from konturId wherever ediId was null.
     */
    private void updateDocumentKonturToEdi(String entity, String konturId, String ediId, String columnType) {

        //Если есть оба поля - копируем данные в ediId и удаляем поле konturId
        if (DBUtil.columnExists(getConnection(), entity, konturId)
                && DBUtil.columnExists(getConnection(), entity, ediId)) {

            copyFromKonturToEdiId(entity, konturId, ediId);

            DBUtil.dropColumn(getConnection(), entity, konturId);
        }

        //Если нет ни одного поля - добавляем только ediId
        if (!DBUtil.columnExists(getConnection(), entity, konturId)
                && !DBUtil.columnExists(getConnection(), entity, ediId)) {
            addEdiIdField(entity, ediId, columnType);
        }

        //Если есть поле konturId, но не ediId - переименовываем поле konturId в ediId
        if (DBUtil.columnExists(getConnection(), entity, konturId) && !DBUtil.columnExists(getConnection(), entity, ediId)) {
            renameKonturToEdi(entity, konturId, ediId);
        }
    }


    private void renameKonturToEdi(String entity, String konturId, String ediId) {
        DBUtil.renameColumnIfExists(getConnection(), entity, konturId, ediId);
    }

    private void addEdiIdField(String entity, String ediId, String columnType) {
        DBUtil.createColumnIfNotExists(getConnection(), entity, ediId, columnType);
    }

    /**
     * Refuses to merge if any row has both columns non-null, and throws before anything is
     * changed. Otherwise it copies the old value into the rows where only the old column is set.
     * Table and column names are spliced into the SQL with String.format, so they must be plain
     * identifiers.
     */
    private void copyFromKonturToEdiId(String className, String oldFieldName, String newFieldName) {
        QueryBuilder qbCheck = new QueryBuilder(String.format(
                        "SELECT COUNT(*)                            \n" +
                        "   FROM %s                                 \n" +
                        "WHERE %s IS NOT NULL AND %s IS NOT NULL    \n",
                className, newFieldName, oldFieldName));
        Number amountOfSelectedString =  (Number)qbCheck.uniqueResultStrict(getConnection());

        if (amountOfSelectedString.intValue() > 0) {
            throw RestoException.format("Columns %s and %s contain conflicting data", oldFieldName, newFieldName);
        } else {
                new QueryBuilder(String.format(
                        "UPDATE %s                           \n" +
                        "   SET %s = %s                      \n" +
                        " WHERE %s IS NOT NULL               \n" +
                        "   AND %s IS NULL                   \n",
                    className, newFieldName, oldFieldName, oldFieldName, newFieldName)).execute(getConnection());
        }

    }

}
