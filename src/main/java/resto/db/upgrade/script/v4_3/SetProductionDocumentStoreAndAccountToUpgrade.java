/*
 * Fills a production document's missing store or accountTo from the other column. One query loads
 * every document in which either column is null, ordered by incoming date. Each row goes into one
 * of three lists, based on its status and on which columns are empty. Any document with status 1,
 * or any with both columns null, aborts the upgrade with an exception that lists them. Otherwise
 * the remaining documents are logged, and two UPDATE statements copy one column into the other.
 */
package resto.db.upgrade.script.v4_3;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;

/**
 * Обновление таблицы производственных документов.
 * Заполняет пустые поля store и accountTo значениями друг друга.
 *
 */
public class SetProductionDocumentStoreAndAccountToUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // Databases without this table have nothing to fix, so the script ends without querying.
        if (!DBUtil.tableExists(getConnection(), "ProductionDocument")) {
            return;
        }

        final Collection<ProductionDocumentStoresData> processedDocuments = Lists.newArrayList();
        final Collection<ProductionDocumentStoresData> unprocessedDocumentsWithoutStore = Lists.newArrayList();
        final Collection<ProductionDocumentStoresData> unprocessedDocuments = Lists.newArrayList();

        DBUtil.prepareAndExecuteQuery(
                getConnection(),
                "SELECT id                  \n" +
                "    , dateIncoming         \n" +
                "    , status               \n" +
                "    , documentNumber       \n" +
                "    , store                \n" +
                "    , accountTo            \n" +
                "  FROM ProductionDocument  \n" +
                " WHERE store IS NULL       \n" +
                "    OR accountTo IS NULL   \n" +
                " ORDER BY dateIncoming     \n",
                resultSet -> {
                    while (resultSet.next()) {
                        ProductionDocumentStoresData documentData = new ProductionDocumentStoresData();
                        documentData.id = Guid.parseUUID(resultSet.getString(1));
                        documentData.dateIncoming = resultSet.getDate(2);
                        documentData.status = resultSet.getInt(3);
                        documentData.number = resultSet.getString(4);
                        documentData.storeFrom = Guid.parseUUID(resultSet.getString(5));
                        documentData.storeTo = Guid.parseUUID(resultSet.getString(6));

                        // Status is tested first, so a status 1 document with both columns null
                        // goes to processedDocuments rather than the both-null list.
                        if (documentData.status == 1) {
                            processedDocuments.add(documentData);
                        } else if (documentData.storeFrom == null && documentData.storeTo == null) {
                            unprocessedDocumentsWithoutStore.add(documentData);
                        } else {
                            unprocessedDocuments.add(documentData);
                        }
                    }
                }
        );

        // Checks run in this order, so status 1 documents raise the error even when both-null
        // documents also exist; either exception leaves every row unchanged.
        if (!processedDocuments.isEmpty()) {
            throw RestoException.format(
                    "Found %d processed ProductionDocument instances without store or accountTo: %s",
                    processedDocuments.size(), Joiner.on("\n").join(processedDocuments));
        }

        if (!unprocessedDocumentsWithoutStore.isEmpty()) {
            throw RestoException.format(
                    "Found %d unprocessed ProductionDocument instances without store and accountTo: %s\n" +
                    "Please, set store and accountTo manually in database.",
                    unprocessedDocumentsWithoutStore.size(), Joiner.on("\n").join(unprocessedDocumentsWithoutStore));
        }

        // Once both checks pass, every row with a null store or accountTo has the other column
        // set, so the updates below touch exactly the logged documents.
        if (!unprocessedDocuments.isEmpty()) {
            log().warn.format(
                    "Found %d unprocessed ProductionDocument instances without store or accountTo: %s",
                    unprocessedDocuments.size(), Joiner.on("\n").join(unprocessedDocuments));

            // For example, a row with store null and accountTo X gets store X here and no longer
            // matches the second update.
            int updatedCount = executeUpdate(
                    "UPDATE ProductionDocument  \n" +
                    "   SET store = accountTo   \n" +
                    " WHERE store IS NULL       \n");
            if (log().isDebugEnabled()) {
                log().debug(String.format("store was set to %d ProductionDocument instances", updatedCount));
            }

            // This runs after the first update, so it only reaches rows whose accountTo was null
            // while store was set, and each row has just one column changed.
            updatedCount = executeUpdate(
                    "UPDATE ProductionDocument  \n" +
                    "   SET accountTo = store   \n" +
                    " WHERE accountTo IS NULL   \n");
            if (log().isDebugEnabled()) {
                log().debug(String.format("accountTo was set to %d ProductionDocument instances", updatedCount));
            }
        }
    }

    /**
     * Holder for one selected row, used for classification and for the toString output in the log
     * and exception messages; storeFrom holds the store column and storeTo holds accountTo.
     */
    private static class ProductionDocumentStoresData {
        private Guid id;
        private Date dateIncoming;
        private int status;
        private String number;
        private Guid storeFrom;
        private Guid storeTo;

        @Override
        public String toString() {
            return "{" +
                    "id=" + id +
                    ", dateIncoming=" + dateIncoming +
                    ", status=" + status +
                    ", number='" + number + '\'' +
                    ", storeFrom=" + storeFrom +
                    ", storeTo=" + storeTo +
                    '}';
        }
    }
}
