/*
 * Adds taxCategory_value (guid) and taxCategory_enabled (boolean) columns to
 * TreeMenuChangeDocumentItem and PriceListItem where those tables exist. It then sets null
 * taxCategory_enabled values to false one document at a time, and finally makes
 * taxCategory_enabled not null. The order matters: each column must exist before it is filled, and
 * its nulls must be cleared before the not-null change. The annotations declare an index on each
 * table's document id column for the accelerated upgrade path.
 */
package resto.db.upgrade.script.v8_5;

import com.google.common.collect.Iterables;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.DocumentBatchProcessor;
import resto.db.splitters.QuerySplitterByDocuments;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;

@AcceleratedUpgrade.Container({
        @AcceleratedUpgrade(
                table = "TreeMenuChangeDocumentItem",
                dateColumn = "",
                columnsUpdater = false,
                indexes = {
                        @TableIndex(columnNames = "document_id")
                }
        ),
        @AcceleratedUpgrade(
                table = "PriceListItem",
                dateColumn = "",
                columnsUpdater = false,
                indexes = {
                        @TableIndex(columnNames = "documentId")
                }
        )
})
public class AddTreeMenuChangeDocumentItemTaxCategoryUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        String guidType = DBUtil.getGuidTypeName(getConnection());
        String booleanType = DBUtil.getBooleanTypeName(getConnection());

        if (DBUtil.tableExists(getConnection(), "TreeMenuChangeDocumentItem")) {
            DBUtil.createColumnIfNotExists(getConnection(), "TreeMenuChangeDocumentItem", "taxCategory_value", guidType);
            DBUtil.createColumnIfNotExists(getConnection(), "TreeMenuChangeDocumentItem", "taxCategory_enabled", booleanType);
        }

        if (DBUtil.tableExists(getConnection(), "PriceListItem")) {
            DBUtil.createColumnIfNotExists(getConnection(), "PriceListItem", "taxCategory_value", guidType);
            DBUtil.createColumnIfNotExists(getConnection(), "PriceListItem", "taxCategory_enabled", booleanType);
        }

        // Each table is filled on its own, keyed by its own document id column, whose name differs
        // between the tables (document_id versus documentId).
        new TaxCategoryEnabledFiller("TreeMenuChangeDocumentItem", "document_id").fill();
        new TaxCategoryEnabledFiller("PriceListItem", "documentId").fill();

        // 'taxCategory_enabled' mean SET NOT NULL
        DBUtil.alterColumnIfExists(getConnection(), "TreeMenuChangeDocumentItem", "taxCategory_enabled", booleanType, true);
        DBUtil.alterColumnIfExists(getConnection(), "PriceListItem", "taxCategory_enabled", booleanType, true);
    }

    // Sets null taxCategory_enabled values to false in one table, using a splitter over the
    // table's document ids so that each UPDATE touches the rows of just one document.
    class TaxCategoryEnabledFiller {
        private final String tableName;
        private final String documentIdColumnName;
        /**
         * Configured in the constructor with docsInBatch(1), which fillBatch relies on by
         * expecting exactly one id per batch.
         */
        private final QuerySplitterByDocuments splitter;

        TaxCategoryEnabledFiller(@NotNull String tableName, @NotNull String documentIdColumnName) {
            this.tableName = tableName;
            this.documentIdColumnName = documentIdColumnName;
            splitter = new QuerySplitterByDocuments(tableName, documentIdColumnName, AddTreeMenuChangeDocumentItemTaxCategoryUpgrade.this)
                    .docsInBatch(1);
        }

        public void fill() {
            // The cast fixes which functional interface the method reference targets.
            splitter.splitAndProcess(getConnection(), (DocumentBatchProcessor) this::fillBatch);
        }

        private void fillBatch(@NotNull List<Guid> ids) {
            // getOnlyElement throws unless the batch holds exactly one id, so a larger docsInBatch
            // value would also need this method and its single-parameter query rewritten.
            Guid documentId = Iterables.getOnlyElement(ids);
            // The table and column names are formatted into the SQL text, while the document id is
            // bound as the parameter. The false literal comes from DBUtil so that it suits the
            // database. Only rows that are still null are changed, so existing values are kept and
            // a rerun alters nothing.
            QueryBuilder updateExecutor = new QueryBuilder(String.format("UPDATE %s                               \n" +
                    "   SET taxCategory_enabled = %s         \n" +
                    " WHERE taxCategory_enabled IS NULL      \n" +
                    "   AND %s = ?                           \n" +
                    ";                                       \n", tableName,
                    DBUtil.getBooleanValue(getConnection(), false),
                    documentIdColumnName),
                    documentId);

            updateExecutor.execute(getConnection());
        }
    }
}
