/*
 * Rewrites ItemSaleEventDiscount rows whose sale event has a negative dishAmount so the row
 * carries a negative sum in the column that matches its discount type. runUpgradeScript checks the
 * columns, fills increaseIds, then a month splitter calls processBatch for each date range on
 * itemSaleEventDate. Each batch reads the affected rows, turns each row needing a change into a
 * DiscountInfo holder, and writes the holders back only after the read is finished. increaseIds
 * must be loaded before the splitter starts, because processBatch reads it for every row.
 */
package resto.db.upgrade.script.v8_0;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.utils.DecimalUtils;

/**
 * Исправление сумм в ItemSaleEventDiscount для ISE со знаком "-" (dishAmount &lt; 0).
 * <p>
 * Для наценок сумма переносится в колонку increaseSum, для скидок — в колонку discountSum;
 * в обоих случаях сумма записывается со знаком минус, а флаг isDiscount выставляется по типу.
 */
@AcceleratedUpgrade(
        table = "ItemSaleEventDiscount", dateColumn = "itemSaleEventDate", columnsUpdater = false,
        indexes = {
                @TableIndex(columnNames = "itemSaleEventDate"),
                @TableIndex(columnNames = "itemSaleEventId"),
                @TableIndex(columnNames = "id"),
        })
public class CorrectDiscountSumsInIseDiscountsUpgrade extends UpgradeScript implements PeriodBatchProcessor {

    // Discount type ids handled as increases. It is set once in runUpgradeScript and only read in
    // processBatch, so it is null until the upgrade has started.
    private Set<Guid> increaseIds;

    @Override
    public void runUpgradeScript() throws Exception {
        // Checks that the columns the SELECT reads and the UPDATE writes are present before any
        // row is read or changed.
        DBUtil.assertTableAndColumnsExist(getConnection(), "Cannot correct ItemSaleEventDiscount table", "ItemSaleEventDiscount",
                "discountSum", "increaseSum", "isDiscount", "discountType");
        increaseIds = loadIncreaseIds();
        // processBatch receives an inclusive start and an exclusive end, and the SELECT filters
        // itemSaleEventDate with exactly that half-open range.
        new QuerySplitterByMonths("ItemSaleEventDiscount", "itemSaleEventDate", this)
                .splitAndProcess(getConnection(), this);
    }

    @Override
    public void processBatch(@NotNull LocalDate dateFromInclusive, @NotNull LocalDate dateToExclusive) {
        // New values are collected first and written once the result set has been read, so no
        // UPDATE on this table runs while the SELECT cursor is still open.
        Collection<DiscountInfo> discounts = new ArrayList<>();
        new QueryBuilder("" +
                "SELECT ised.id                                                                \n" +
                "     , ised.discountSum                                                       \n" +
                "     , ised.increaseSum                                                       \n" +
                "     , ised.discountType                                                      \n" +
                "  FROM ItemSaleEventDiscount ised                                             \n" +
                "  JOIN ItemSaleEvent ise ON ise.id = ised.itemSaleEventId                     \n" +
                " WHERE ? <= ised.itemSaleEventDate AND ised.itemSaleEventDate < ?             \n" +
                "   AND ise.dishAmount < 0                                                     \n" +
                ";                                                                             \n" + "",
                dateFromInclusive, dateToExclusive)
                .executeQuery(getConnection(), result -> {
                    while (result.next()) {
                        // The row id must not be null; a null here throws and stops the batch.
                        // discountType, read below, is allowed to be null.
                        Guid id = Objects.requireNonNull(DBUtil.getGuid(result, 1, getConnection()));
                        BigDecimal discountSum = DecimalUtils.guardNulls(result.getBigDecimal(2));
                        BigDecimal increaseSum = DecimalUtils.guardNulls(result.getBigDecimal(3));
                        Guid discountType = DBUtil.getGuid(result, 4, getConnection());

                        // Increase types: a non-zero discountSum moves into increaseSum,
                        // discountSum is cleared and isDiscount becomes false. A row with a zero
                        // discountSum and an increaseSum that is zero or not positive gets no
                        // holder and keeps its values.
                        if (increaseIds.contains(discountType)) {
                            // Если в sale event действ. была "наценка", вернём в ISED как её и был.
                            if (!DecimalUtils.isZero(discountSum)) {
                                // Example: discountSum 150 yields discountSum 0 and increaseSum
                                // -150. discountSum -150 yields the same result.
                                discounts.add(new DiscountInfo(id, BigDecimal.ZERO, adjustSumSing(discountSum), false));
                            } else if (DecimalUtils.isNotNullAndPositive(increaseSum)) {
                                // Если в колонке increaseSum положительное значение,
                                // оставим его в increaseSum со знаком минус.
                                discounts.add(new DiscountInfo(id, BigDecimal.ZERO, increaseSum.negate(), false));
                            }
                        } else {
                            // Every other type mirrors the increase case: a non-zero increaseSum
                            // moves into discountSum as a negative value, increaseSum becomes 0
                            // and isDiscount becomes true.
                            if (!DecimalUtils.isZero(increaseSum)) {
                                discounts.add(new DiscountInfo(id, adjustSumSing(increaseSum), BigDecimal.ZERO, true));
                            } else if (DecimalUtils.isNotNullAndPositive(discountSum)) {
                                // Если в колонке discountSum положительное значение,
                                // оставим его в discountSum со знаком минус.
                                discounts.add(new DiscountInfo(id, discountSum.negate(), BigDecimal.ZERO, true));
                            }
                        }
                    }
                });
        // One UPDATE per collected holder, keyed by id.
        for (DiscountInfo discountInfo : discounts) {
            new QueryBuilder("" +
                    "UPDATE ItemSaleEventDiscount  \n" +
                    "   SET discountSum = ?        \n" +
                    "     , increaseSum = ?        \n" +
                    "     , isDiscount = ?         \n" +
                    " WHERE id = ?                 \n" +
                    ";                             \n" + "",
                    discountInfo.discountSum, discountInfo.increaseSum, discountInfo.isDiscount, discountInfo.id)
                    .executeUpdate(getConnection());
        }
    }

    // Makes the sign negative: a sum for which isNotNullAndNegative holds is returned unchanged,
    // and any other sum is negated. For example, 80 becomes -80 and -80 stays -80. Both callers
    // check !isZero first.
    private static BigDecimal adjustSumSing(@NotNull BigDecimal sum) {
        return DecimalUtils.isNotNullAndNegative(sum) ? sum : sum.negate();
    }

    // Target column values for one row, passed directly as the UPDATE parameters.
    private static class DiscountInfo {
        private final Guid id;
        private final BigDecimal discountSum, increaseSum;
        private final boolean isDiscount;

        private DiscountInfo(@NotNull Guid id, @NotNull BigDecimal discountSum,
            @NotNull BigDecimal increaseSum, boolean isDiscount)
        {
            this.id = id;
            this.discountSum = discountSum;
            this.increaseSum = increaseSum;
            this.isDiscount = isDiscount;
        }
    }
}
