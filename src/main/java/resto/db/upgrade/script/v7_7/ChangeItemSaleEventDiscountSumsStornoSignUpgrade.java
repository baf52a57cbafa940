/*
 * Normalizes the sign of the per-discount sums stored as XML in ItemSaleEvent.discountSums, for
 * rows with a negative dishAmount. Sums of discount types in increaseIds are made non-negative and
 * all others non-positive. runUpgradeScript loads increaseIds first, then QuerySplitterByMonths
 * calls processBatch once per month range of the date column. Each batch reads its rows, rewrites
 * the sums in memory, and issues one UPDATE per row read only after the query callback returns.
 */
package resto.db.upgrade.script.v7_7;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.annotations.AcceleratedUpgrade;

/**
 * The annotation names the table, its date column, and the date and id indexes for the accelerated
 * upgrade mechanism, with columnsUpdater turned off.
 */
@AcceleratedUpgrade(
        table = "ItemSaleEvent",
        dateColumn = "date",
        columnsUpdater = false,
        indexes = {
                @TableIndex(columnNames = "date"),
                @TableIndex(columnNames = "id")
        }
)
public class ChangeItemSaleEventDiscountSumsStornoSignUpgrade extends UpgradeScript implements PeriodBatchProcessor {

    // Set once in runUpgradeScript before splitting starts. processBatch reads it for every map
    // entry, so it must be loaded before any batch runs.
    private Set<Guid> increaseIds;

    @Override
    @NotNull
    public String getId() {
        // The id ends in 2, so it differs from the class name.
        return "ChangeItemSaleEventDiscountSumsStornoSignUpgrade2";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // Databases without the table or the discountSums column have nothing to convert, so the
        // script returns before loading ids.
        if (!DBUtil.tableExists(getConnection(), "ItemSaleEvent")
                || !DBUtil.columnExists(getConnection(), "ItemSaleEvent", "discountSums")) {
            return;
        }
        increaseIds = loadIncreaseIds();

        // This instance is passed both to the splitter's constructor and to splitAndProcess.
        // processBatch is the per-range callback implemented below.
        new QuerySplitterByMonths("ItemSaleEvent", "date", this).splitAndProcess(getConnection(), this);
    }

    @Override
    public void processBatch(@NotNull final LocalDate dateFromInclusive, @NotNull final LocalDate dateToExclusive) {
        // Updates are collected here and run after the query callback returns, so no UPDATE is
        // issued while the result set is being read.
        @NotNull final Collection<DiscountInfo> discounts = new ArrayList<>();

        // Only rows with a negative dishAmount and a non-null discountSums are read. Column 1 is
        // the id and column 2 the XML.
        new QueryBuilder(
                "SELECT id                             \n" +
                "     , discountSums                   \n" +
                "  FROM ItemSaleEvent                  \n" +
                " WHERE ? <= date AND date < ?         \n" +
                "   AND discountSums IS NOT NULL       \n" +
                "   AND dishAmount < 0                 \n" +
                ";                                     \n",
                dateFromInclusive, dateToExclusive
        ).executeQuery(getConnection(), result -> {
            while (result.next()) {
                final String xml = result.getString(2);

                // Blank XML is skipped, so those rows get no UPDATE.
                if (StringUtils.isBlank(xml)) continue;

                final Guid iseId = DBUtil.getGuid(result, 1, getConnection());
                final XMLValue discountSumXml = XMLValue.fromOuterXml(xml);
                // Map keys carry discount type guids and values carry amounts. Both are required
                // non-null, so an entry missing either throws NullPointerException and aborts the
                // batch.
                final Map<XMLValue, XMLValue> sumsMap = discountSumXml.getProperty("sums").getMapValue();

                for (Map.Entry<XMLValue, XMLValue> entry : sumsMap.entrySet()) {

                    Guid discountTypeId = Objects.requireNonNull(entry.getKey().getGuidValue());
                    boolean isIncrease = increaseIds.contains(discountTypeId);
                    BigDecimal sum = Objects.requireNonNull(entry.getValue().getBigDecimalValue());

                    // Example: an increase sum of -15.00 becomes 15.00, and a discount sum of
                    // 15.00 becomes -15.00. Zero, and sums already of the right sign, stay as they
                    // are.
                    if (isIncrease) {                                       // наценку
                        if (sum.signum() == -1) {                           // отрицательное значние
                            sum = sum.negate();                             // меняем признак
                            entry.getValue().setBigDecimalValue(sum);       // сетим новое значение обратно
                        }
                        // В противном случае ничего не делаем. Там должно быть положительное значение
                    } else {                                                // скидку
                        if (sum.signum() == 1) {                            // положительное значение
                            sum = sum.negate();                             // меняем признак
                            entry.getValue().setBigDecimalValue(sum);       // сетим новое значение обратно
                        }
                        // В противном случае ничего не делаем. Там должно быть отрицательное значение
                    }
                }
                // Every non-blank row is queued even when no sum changed, so each one is rewritten
                // with the XML regenerated by getXml.
                discounts.add(new DiscountInfo(
                        Objects.requireNonNull(iseId),
                        discountSumXml.getXml()
                ));
            }
        });

        // One UPDATE per collected row, keyed by id, on the same connection.
        for (DiscountInfo discountInfo : discounts) {
            new QueryBuilder(
                    "UPDATE ItemSaleEvent SET discountSums = ? WHERE id = ?",
                    discountInfo.discountSumsXml, discountInfo.id
            ).executeUpdate(getConnection());
        }
    }

    // Holds a row id and its rewritten discountSums XML between the read and the update.
    private static class DiscountInfo {
        private Guid id;
        private String discountSumsXml;

        public DiscountInfo(Guid id, String discountSumsXml) {
            this.id = id;
            this.discountSumsXml = discountSumsXml;
        }
    }
}
