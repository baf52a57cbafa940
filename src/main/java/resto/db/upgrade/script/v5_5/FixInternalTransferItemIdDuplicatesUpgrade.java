/*
 * Gives new ids to InternalTransferItem rows whose id is also used by an IncomingInvoiceItem row.
 * It then repoints the AccountingTransaction rows of the affected transfers to the new ids and
 * stamps those transfers' lastModifyNode. RestoTemp holds the working state in two kinds of rows:
 * old item id to fresh GUID, and, under a fixed marker requestId, the ids of the affected transfer
 * documents. The table is emptied before and after the run.
 */
package resto.db.upgrade.script.v5_5;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.script.helpers.RestoTempHelper;

public class FixInternalTransferItemIdDuplicatesUpgrade extends UpgradeScript {
@Override public void runUpgradeScript() throws Exception {
    // If any of the three tables is missing, there is nothing to reconcile, so the script returns
    // before RestoTemp is touched.
    final boolean isRequiredTablesExist = DBUtil.tableExists(getConnection(), "IncomingInvoiceItem"      ) &&
                                          DBUtil.tableExists(getConnection(), "InternalTransferItem"     ) &&
                                          DBUtil.tableExists(getConnection(), "AccountingTransaction" );

    if (!isRequiredTablesExist)
        return;

    // Starting empty matters because the UPDATEs below look ids up in RestoTemp by requestId, and
    // leftover rows could match them.
    RestoTempHelper.ensureRestoTempExistsAndEmpty(getConnection());

    // The GUID expression depends on the database dialect. GROUP BY iti.id leaves one mapping row
    // per old item id, so the scalar subqueries in the UPDATEs return at most one value per id.
    final String guidNewIdFunction = DBUtil.getGuidNewIdFunction(getConnection());

    // заполняем таблицу RestoTemp парами: старый ключ позиции -> новый ключ позиции
    executeUpdate(
        "INSERT INTO RestoTemp(requestId, valueId)                                             \n" +
        "     SELECT iti.id oldDocumentItemId                                                  \n" +
        "          , " + guidNewIdFunction + " newDocumentItemId                                   \n" +
        "       FROM IncomingInvoiceItem iii JOIN InternalTransferItem iti ON iii.id = iti.id  \n" +
        "   GROUP BY iti.id                                                                    \n" +
        ";                                                                                     \n");

    // заполняем таблицу RestoTemp ключами документов, у которых надо обновить lastModifyNode
    // (фиксированный requestId служит меткой этих записей)
    executeUpdate(
        "INSERT INTO RestoTemp(requestId, valueId)                \n" +
        "     SELECT 'f72497fd-f93d-b0f1-013b-65cc4f1b000b'       \n" +
        "          , iti.transfer_id documentId                   \n" +
        "       FROM IncomingInvoiceItem iii                      \n" +
        "       JOIN InternalTransferItem iti ON iii.id = iti.id  \n" +
        "   GROUP BY iti.transfer_id                              \n" +
        ";                                                        \n");

    // замена ключей
    executeUpdate(
        "UPDATE InternalTransferItem                                                             \n" +
        "   SET id =  (SELECT valueId FROM RestoTemp WHERE requestId = InternalTransferItem.id)  \n" +
        " WHERE id <> (SELECT valueId FROM RestoTemp WHERE requestId = InternalTransferItem.id)  \n" +
        ";                                                                                       \n");

    // Only transactions of the marked transfers are repointed, since an IncomingInvoiceItem
    // transaction can carry the same documentItemId and must keep it. For an unmapped
    // documentItemId the subquery yields NULL, so the <> test is not true and the row is left
    // alone.
    executeUpdate(
        "UPDATE AccountingTransaction                                                                                       \n" +
        "   SET documentItemId  = (SELECT valueId FROM RestoTemp WHERE requestId = AccountingTransaction.documentItemId)    \n" +
        " WHERE documentItemId <> (SELECT valueId FROM RestoTemp WHERE requestId = AccountingTransaction.documentItemId)    \n" +
        "   AND documentId     IN (SELECT valueId FROM RestoTemp WHERE requestId = 'f72497fd-f93d-b0f1-013b-65cc4f1b000b')  \n" +
        ";                                                                                                                  \n");

    // Each affected transfer gets the marker value as lastModifyNode; the <> guard skips rows that
    // already carry it.
    executeUpdate(
        "UPDATE InternalTransfer                                                                                \n" +
        "   SET lastModifyNode  = 'f72497fd-f93d-b0f1-013b-65cc4f1b000b'                                        \n" +
        " WHERE lastModifyNode <> 'f72497fd-f93d-b0f1-013b-65cc4f1b000b'                                        \n" +
        "   AND id IN (SELECT valueId FROM RestoTemp WHERE requestId = 'f72497fd-f93d-b0f1-013b-65cc4f1b000b')  \n" +
        ";                                                                                                      \n");

    // Clears the mapping so that no rows from this run stay in RestoTemp.
    RestoTempHelper.ensureRestoTempExistsAndEmpty(getConnection());
}

@NotNull @Override public String getId() { return "FixInternalTransferItemIdDuplicatesUpgrade2"; }

}
