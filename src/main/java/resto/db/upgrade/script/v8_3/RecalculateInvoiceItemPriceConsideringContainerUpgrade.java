/*
 * Recalculates price and priceWithoutNds for invoice items that reference a container, in
 * OutgoingInvoiceItem, IncomingInvoiceItem and SalesDocumentItem, multiplying by that container's
 * count. runUpgradeScript loads every product's container counts into productContainersCount and
 * reads moneyPrecision once. upgradeInvoiceItems then walks each table in monthly periods of its
 * document's dateIncoming. For each period, InvoiceItemPeriodBatchProcessor selects the matching
 * items and updates them one at a time, reading the shared map and precision, so both must be set
 * before the first batch.
 */
package resto.db.upgrade.script.v8_3;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.annotations.AcceleratedUpgrade;

/**
 * Пересчитываем цены позиций с учётом количества в контейнере. Изменения только в OutgoingInvoiceItem, IncomingInvoiceItem, SalesDocumentItem.
 */
@AcceleratedUpgrade.Container({
        @AcceleratedUpgrade(
                table = "OutgoingInvoiceItem",
                dateColumn = "",
                columnsUpdater = false,
                indexes = {
                        @TableIndex(columnNames = "invoice_id")
                        , @TableIndex(columnNames = "id")
                }
        ),
        @AcceleratedUpgrade(
                table = "IncomingInvoiceItem",
                dateColumn = "",
                columnsUpdater = false,
                indexes = {
                        @TableIndex(columnNames = "invoice_id")
                        , @TableIndex(columnNames = "id")
                }
        ),
        @AcceleratedUpgrade(
                table = "SalesDocumentItem",
                dateColumn = "",
                columnsUpdater = false,
                indexes = {
                        @TableIndex(columnNames = "invoice_id")
                        , @TableIndex(columnNames = "id")
                }
        )
})
public class RecalculateInvoiceItemPriceConsideringContainerUpgrade extends UpgradeScript {

    // Number of decimal places passed to ROUND. It comes from Corporation.moneyPrecision, or is 2
    // when that is missing.
    private int moneyPrecision;
    // Maps product id to container id to count. Products whose containers property is null get no
    // entry, and containers with a null count are left out.
    private Map<Guid, Map<Guid, BigDecimal>> productContainersCount;

    @Override
    public void runUpgradeScript() throws Exception {
        // The upgrade is skipped only when all three item tables are absent.
        if (!DBUtil.tableExists(getConnection(), "OutgoingInvoiceItem")
                && !DBUtil.tableExists(getConnection(), "IncomingInvoiceItem")
                && !DBUtil.tableExists(getConnection(), "SalesDocumentItem")) {
            return;
        }

        productContainersCount = new HashMap<>();

        // считываем количество в контейнерах каждого продукта (храним в памяти)
        for (XMLEntity product : getXmlDao().iterateAll("Product")) {
            if (product.isPropertyNull("containers")) {
                continue;
            }
            Map<Guid, BigDecimal> containersMap = new HashMap<>();
            productContainersCount.put(product.getId(), containersMap);
            List<XMLValue> containers = product.getProperty("containers").getCollectionValue();
            for (XMLValue container : containers) {
                if (container.isPropertyNull("count")) {
                    continue;
                }
                containersMap.put(container.getId(), container.getProperty("count").getBigDecimalValue());
            }
        }

        // tryLoadSingleton may return null, and the property itself is checked as well, so either
        // gap falls back to two places.
        XMLEntity corporation = getXmlDao().tryLoadSingleton("Corporation");
        moneyPrecision = corporation != null && corporation.tryGetProperty("moneyPrecision") != null
                ? corporation.getProperty("moneyPrecision").getIntValue() : 2;

        upgradeInvoiceItems("OutgoingInvoice", "OutgoingInvoiceItem");
        upgradeInvoiceItems("IncomingInvoice", "IncomingInvoiceItem");
        upgradeInvoiceItems("SalesDocument", "SalesDocumentItem");
    }

    private void upgradeInvoiceItems(String documentTableName, String itemTableName) {
        new QuerySplitterByMonths(documentTableName, "dateIncoming", itemTableName, this)
                .splitAndProcess(getConnection(), new InvoiceItemPeriodBatchProcessor(documentTableName, itemTableName));
    }

    // Holds the document and item table pair for one upgradeInvoiceItems call. processBatch
    // receives the half-open period from dateFromInclusive up to dateToExclusive.
    private class InvoiceItemPeriodBatchProcessor implements PeriodBatchProcessor {
        private String documentTableName;
        private String itemTableName;

        private InvoiceItemPeriodBatchProcessor(String documentTableName, String itemTableName) {
            this.documentTableName = documentTableName;
            this.itemTableName = itemTableName;
        }

        @Override
        public void processBatch(@NotNull LocalDate dateFromInclusive, @NotNull LocalDate dateToExclusive) {
            // Items without a container are skipped, as are items with zero amount, which would
            // otherwise make the UPDATE divide by zero.
            new QueryBuilder(
                "    SELECT item.id               AS itemId                                 \n" +
                "         , item.containerId      AS containerId                            \n" +
                "         , item.product          AS product                                \n" +
                "      FROM " + itemTableName + " AS item                                   \n" +
                "INNER JOIN " + documentTableName + " AS doc ON item.invoice_id = doc.id    \n" +
                "     WHERE ? <=  doc.dateIncoming AND doc.dateIncoming < ?                 \n" +
                "       AND item.containerId IS NOT NULL                                    \n" +
                "       AND item.containerId != '00000000-0000-0000-0000-000000000000'      \n" +
                "       AND item.amount != 0                                                \n" +
                ";                                                                          \n",
                dateFromInclusive, dateToExclusive
            ).executeQuery(getConnection(), result -> {
                while (result.next()) {
                    Guid containerId = Guid.parseUUID(result.getString("containerId"));
                    Guid productId = Guid.parseUUID(result.getString("product"));
                    Guid itemId = Guid.parseUUID(result.getString("itemId"));
                    // A product or container missing from the map gives count 1, so the price
                    // becomes plain sum / amount. computeIfAbsent also stores an empty map for a
                    // product that had none.
                    BigDecimal count = productContainersCount.computeIfAbsent(productId, i -> new HashMap<>())
                            .getOrDefault(containerId, BigDecimal.ONE);
                    // The eleven parameters fill the placeholders in order: count and precision
                    // for each formula, and the item id between SET and the condition. Example
                    // with count 10, sum 100, amount 5, discountSum 0, ndsPercent NULL and
                    // precision 2: price = ROUND(100 * 10 / 5, 2) = 200.00, and priceWithoutNds is
                    // also 200.00 because the divisor is 1. The condition repeats both formulas,
                    // so rows that already hold these values are not written.
                    new QueryBuilder(
                        "UPDATE " + itemTableName +
                        "                                                          \n" +
                        "   SET price = ROUND(COALESCE(sum, 0) * ? / amount, ?)                                                                                                \n" +
                        "     , priceWithoutNds = ROUND(((COALESCE(sum, 0) * ? / amount) - (COALESCE(discountSum, 0) * ? / amount)) / (1 + COALESCE(ndsPercent, 0)/100), ?)    \n" +
                        " WHERE id = ?                                                                                                                                         \n" +
                        "   AND (price != ROUND(COALESCE(sum, 0) * ? / amount, ?)                                                                                              \n" +
                        "    OR priceWithoutNds != ROUND(((COALESCE(sum, 0) * ? / amount) - (COALESCE(discountSum, 0) * ? / amount)) / (1 + COALESCE(ndsPercent, 0)/100), ?))  \n" +
                        ";                                                                                                                                                     \n",
                            count
                            , moneyPrecision
                            , count
                            , count
                            , moneyPrecision
                            , itemId
                            , count
                            , moneyPrecision
                            , count
                            , count
                            , moneyPrecision
                    ).executeUpdate(getConnection());
                }
            });
        }
    }
}
