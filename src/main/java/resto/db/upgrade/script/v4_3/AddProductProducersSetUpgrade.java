/*
 * Moves each product's single producer reference into a producers collection. It then stamps that
 * producer onto document tables by product and links inventory events and accounting rows to the
 * first matching inventory item. On a replicating RMS it also forces Product and ProductGroup to
 * be requested again. The product pass fills producerByProduct and the table pass reads it, so the
 * two must run in that order. The insertion-ordered map issues updates in load order.
 */
package resto.db.upgrade.script.v4_3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class AddProductProducersSetUpgrade extends UpgradeScript {

    @NotNull
    @Override
    public String getId() {
        // Overrides getId with a fixed string instead of inheriting the base class id.
        return "AddProductProducersSetUpgrade3";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // productId -> producerId
        Map<Guid, Guid> producerByProduct = new LinkedHashMap<>();

        // Обновляем основную сущность
        log().info("Upgrading Product entities first...");
        // Entities of both Product and ProductGroup types are scanned.
        for (XMLEntity product : getXmlDao().loadAll("Product", "ProductGroup")) {
            XMLValue producersProp, producerProp;
            Guid productId = product.getId();
            // Only entities with a non-null producer are touched. The assignment inside the
            // condition keeps the property for the steps below.
            if ((producerProp = product.tryGetProperty("producer")) != null && !producerProp.isNull()) {
                producersProp = product.tryCreateProperty("producers");
                if (!producerProp.isNull()) {
                    Guid producerId = producerProp.getGuidValue();
                    producerByProduct.put(productId, producerId); // Добавляем продукт для обновления документов

                    // Обновляем продукт
                    XMLValue producerItem = XMLValue.newNullValue("i");
                    producerItem.setGuidValue(producerId);

                    // The current items are copied into a new ArrayList so one can be appended,
                    // and the whole list is then set back. Example: producers [A] with producer B
                    // becomes [A, B]. Duplicates are not checked, so [A] with producer A becomes
                    // [A, A].
                    List<XMLValue> producersList = new ArrayList<>(producersProp.getCollectionValue());
                    producersList.add(producerItem);

                    producersProp.setCollectionValue(producersList);
                }
                // Clearing producer after the copy means a second run skips this entity, because
                // the check above requires a non-null producer.
                producerProp.makeNull();

                // Saved with updateWithSameRevision, not update.
                getXmlDao().updateWithSameRevision(product);
            }
        }

        // Обновляем таблицы
        log().info(String.format("Updating documents with producers...%n%s", producerByProduct));
        // The GUID type name is fetched once and reused for the producer columns and for
        // inventoryItemId.
        String guidType = DBUtil.getGuidTypeName(getConnection());
        String column = "producer";
        // Missing tables are skipped, and existing ones get a producer column if they lack it.
        for (String tableName : PRODUCER_TABLES) {
            if (DBUtil.tableExists(getConnection(), tableName)) {
                DBUtil.createColumnIfNotExists(getConnection(), tableName, column, guidType);

                // Переведем данные
                log().info(String.format("Updating %s with %d producers", tableName, producerByProduct.size()));
                // One UPDATE per mapped product sets that producer on every row whose product
                // column matches. Example: with 3 mapped products, each table gets 3 statements.
                // The values go in as bound parameters through QueryBuilder, and only the table
                // and column names are formatted into the text.
                for (Map.Entry<Guid, Guid> producerByProductEntry : producerByProduct.entrySet()) {
                    executeUpdate(
                        new QueryBuilder(String.format("UPDATE %s SET %s = ? WHERE %s = ?", tableName, column, "product"),
                            producerByProductEntry.getValue(), producerByProductEntry.getKey()
                        )
                    );
                }
            }
        }
        log().info("Documents updated");

        log().info("Adding inventoryItemId to tables...");
        // ProductInventoryEvent is optional. When present it gets an inventoryItemId column, which
        // is then filled.
        if (DBUtil.tableExists(getConnection(), "ProductInventoryEvent")) {
            DBUtil.createColumnIfNotExists(getConnection(), "ProductInventoryEvent", "inventoryItemId", guidType);

            // inventory_id, product, num
            executeUpdate(
                "UPDATE ProductInventoryEvent                                               \n" +
                "   SET inventoryItemId = iii.id                                            \n" +
                "  FROM (SELECT inventory_id                                                \n" +
                "             , product                                                     \n" +
                "             , MIN(num) num                                                \n" +
                "          FROM IncomingInventoryItem                                       \n" +
                "         WHERE status = 1                                                  \n" +
                "      GROUP BY inventory_id, product) nums                                 \n" +
                "  JOIN IncomingInventoryItem iii ON (iii.inventory_id = nums.inventory_id  \n" +
                "                                 AND iii.product = nums.product            \n" +
                "                                 AND iii.num = nums.num)                   \n" +
                " WHERE ProductInventoryEvent.inventory_id = nums.inventory_id              \n" +
                "   AND ProductInventoryEvent.product = nums.product                        \n" +
                "   AND (ProductInventoryEvent.inventoryItemId IS NULL                      \n" +
                "    OR ProductInventoryEvent.inventoryItemId <> iii.id)                    \n"
            );
        }

        // Applies the same lowest-num rule to AccountingTransaction, matching documentId to the
        // inventory and from_product to the product. As a result, documentItemId names the same
        // item as inventoryItemId above.
        executeUpdate(
            " UPDATE AccountingTransaction                                              \n" +
            "   SET documentItemId = iii.id                                             \n" +
            "  FROM (SELECT inventory_id                                                \n" +
            "             , product                                                     \n" +
            "             , MIN(num) num                                                \n" +
            "          FROM IncomingInventoryItem                                       \n" +
            "         WHERE status = 1                                                  \n" +
            "      GROUP BY inventory_id, product) nums                                 \n" +
            "  JOIN IncomingInventoryItem iii ON (iii.inventory_id = nums.inventory_id  \n" +
            "                                 AND iii.product = nums.product            \n" +
            "                                 AND iii.num = nums.num)                   \n" +
            " WHERE AccountingTransaction.documentId = nums.inventory_id                \n" +
            "   AND AccountingTransaction.from_product = nums.product                   \n" +
            "   AND (AccountingTransaction.documentItemId IS NULL                       \n" +
            "    OR AccountingTransaction.documentItemId <> iii.id)                     \n"
        );

        // On a replicating RMS, both classes are added for forced replication so that products are
        // requested from the chain, as the log line says.
        if (isReplicatingRMS()) {
            log().info("Requesting Products from chain");
            addForcedReplicationClass("Product");
            addForcedReplicationClass("ProductGroup");
        }
    }

    /**
     * Each entry must be a table with a product column, because the copy step filters on it.
     */
    public static final String[] PRODUCER_TABLES = {
        "IncomingInventoryItem", "IncomingInvoiceItem", "ReturnedInvoiceItem", "TransformationDocument"
    };
}
