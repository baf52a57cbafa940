/*
 * Adds a non-null boolean splitVat column with the value false to six tables. DetailedVatInvoice
 * and ItemSaleEvent are each handled in one ColumnsUpdater step. The four document item tables get
 * the column created, filled one invoice at a time through fillColumnSplitByDocuments, and then
 * altered. A table is handled only when it exists. The annotation block lists the same six tables,
 * with date columns for the first two and an invoice_id index for the item tables, which is the
 * column the per-invoice updates filter on.
 */
package resto.db.upgrade.script.v8_6;

import com.google.common.collect.Iterables;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.DocumentBatchProcessor;
import resto.db.splitters.QuerySplitterByDocuments;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade.Container({
        @AcceleratedUpgrade(table = "DetailedVatInvoice", dateColumn = "dateIncoming", columnsUpdater = true),
        @AcceleratedUpgrade(table = "ItemSaleEvent", dateColumn = "date", columnsUpdater = true),
        @AcceleratedUpgrade(table = "SalesDocumentItem", dateColumn = "", columnsUpdater = false, indexes = {
                @TableIndex(columnNames = "invoice_id")}),
        @AcceleratedUpgrade(table = "IncomingServiceItem", dateColumn = "", columnsUpdater = false, indexes = {
                @TableIndex(columnNames = "invoice_id")}),
        @AcceleratedUpgrade(table = "OutgoingServiceItem", dateColumn = "", columnsUpdater = false, indexes = {
                @TableIndex(columnNames = "invoice_id")}),
        @AcceleratedUpgrade(table = "IncomingReturnedInvoiceItem", dateColumn = "", columnsUpdater = false, indexes = {
                @TableIndex(columnNames = "invoice_id")})})
public class AddSplitVatUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Both values depend on the database. booleanFalse is an SQL literal written into the
        // UPDATE text, not a bound parameter.
        String booleanType = DBUtil.getBooleanTypeName(getConnection());
        String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);

        if (DBUtil.tableExists(getConnection(), "DetailedVatInvoice")) {
            new ColumnsUpdater(this)
                    .updateTable("DetailedVatInvoice")
                    .column("splitVat")
                    .makeNotNull()
                    .setType(booleanType)
                    .fillWith(booleanFalse)
                    .whereColumnIsNull()
                    .run();
        }

        if (DBUtil.tableExists(getConnection(), "ItemSaleEvent")) {
            new ColumnsUpdater(this)
                    .updateTable("ItemSaleEvent")
                    .column("splitVat")
                    .makeNotNull()
                    .setType(booleanType)
                    .fillWith(booleanFalse)
                    .whereColumnIsNull()
                    .run();
        }

        // These tables are filled invoice by invoice instead of through ColumnsUpdater.
        String[] partiallyProcessableDocumentItemTableNames = new String[]{
                "SalesDocumentItem",
                "IncomingServiceItem",
                "OutgoingServiceItem",
                "IncomingReturnedInvoiceItem"
        };

        for (String itemTableName : partiallyProcessableDocumentItemTableNames) {
            if (DBUtil.tableExists(getConnection(), itemTableName)) {
                // The order of these steps matters. The fill needs the column to exist, and the
                // alter runs only after the per-invoice fill has given the rows a value.
                DBUtil.createColumnIfNotExists(getConnection(), itemTableName, "splitVat", booleanType);
                fillColumnSplitByDocuments(itemTableName, "invoice_id", "splitVat", booleanFalse);
                DBUtil.alterColumnIfExists(getConnection(), itemTableName, "splitVat", booleanType, true);
            }
        }
    }

    private void fillColumnSplitByDocuments(@NotNull String tableName, @NotNull String documentIdColumnName,
            @NotNull String columnName, @NotNull String value) {
        new QuerySplitterByDocuments(tableName, documentIdColumnName, this)
                .docsInBatch(1)
                .splitAndProcess(getConnection(), (DocumentBatchProcessor) (ids) -> {
                    Guid documentId = Iterables.getOnlyElement(ids);
                    // The table, column and value are formatted into the SQL text, while the
                    // document id is bound as a parameter. The IS NULL filter leaves rows that are
                    // already filled untouched, so a repeated run rewrites nothing already set.
                    QueryBuilder updateExecutor = new QueryBuilder(String.format(
                            "UPDATE %s                         \n" +
                                    "   SET %s = %s                    \n" +
                                    " WHERE %s IS NULL                 \n" +
                                    "   AND %s = ?                     \n" +
                                    ";                                 \n", tableName, columnName, value, columnName, documentIdColumnName),
                            documentId);
                    updateExecutor.execute(getConnection());
                });
    }

}
