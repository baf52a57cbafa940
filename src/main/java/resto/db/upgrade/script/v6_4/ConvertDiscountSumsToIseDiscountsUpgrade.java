/*
 * Creates or extends the ItemSaleEventDiscount table and fills it from the serialized discountSums
 * of ItemSaleEvent rows, writing one row for each discount type of each sale event.
 * runUpgradeScript first prepares the table, then fills the additionIds field from
 * loadIncreaseIds. After that it hands month-sized date ranges to processBatch through
 * QuerySplitterByMonths. Each batch reads the sale events that are not yet converted, classifies
 * each sum as a discount or an increase, and inserts the rows. The field has to be set before
 * splitting starts, because processBatch reads it.
 */
package resto.db.upgrade.script.v6_4;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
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
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;

/**
 * Добавление таблицы для распределения суммы скидок в каждой операции продажи товарной позиции.
 * Миграция данных на основе колонки discountSums таблицы ItemSaleEvent.
 * 
 *
 */
@AcceleratedUpgrade(
        table = "ItemSaleEventDiscount",
        dateColumn = "itemSaleEventDate",
        columnsUpdater = false,
        indexes = @TableIndex(columnNames = "itemSaleEventId"))
public class ConvertDiscountSumsToIseDiscountsUpgrade extends UpgradeScript implements PeriodBatchProcessor {

    /**
     * Discount type ids for which a zero sum counts as an increase rather than a discount; set
     * once in runUpgradeScript before any batch runs.
     */
    private Set<Guid> additionIds;

    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    public void runUpgradeScript() throws Exception {

        /**
         * Создаём или дополняем таблицу ItemSaleEventDiscount, чтобы перенос данных мог в неё писать.
         * 
         */
        String guidType = DBUtil.getGuidTypeName(getConnection());
        String dateTimeType = DBUtil.getDateTimeTypeName(getConnection());
        String booleanType = DBUtil.getBooleanTypeName(getConnection());
        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());

        // Column types are looked up from the connection, so the same definition fits the database
        // in use. The table is prepared before the source checks, so it exists even when there is
        // nothing to migrate.
        DBUtil.createOrAlterTable(getConnection(),
                "ItemSaleEventDiscount",
                new Pair[] {
                        Pair.create("id", guidType + " not null"),
                        Pair.create("revision", "int not null"),
                        Pair.create("lastModifyNode", guidType),
                        Pair.create("itemSaleEventId", guidType + " not null"),
                        Pair.create("itemSaleEventDate", dateTimeType + " not null"),
                        Pair.create("discountEventId", guidType + " not null"),
                        Pair.create("discountType", guidType + " not null"),
                        Pair.create("discountSum", numericType + " not null"),
                        Pair.create("increaseSum", numericType + " not null"),
                        Pair.create("dishAmount", numericType + " not null"),
                        Pair.create("isDiscount", booleanType + " not null"),
                        Pair.create("isCombo", booleanType + " not null")
                });

        // Without ItemSaleEvent or its discountSums column there is no source data, so only the
        // empty target table is left.
        if (!DBUtil.tableExists(getConnection(), "ItemSaleEvent") ||
                !DBUtil.columnExists(getConnection(), "ItemSaleEvent", "discountSums"))
            return;

        additionIds = loadIncreaseIds();
        // This object is passed both to the splitter's constructor and to splitAndProcess;
        // processBatch is then called once for each date range of ItemSaleEvent.date.
        new QuerySplitterByMonths(
                "ItemSaleEvent",
                "date",
                "ItemSaleEventDiscount",
                this)
                .splitAndProcess(getConnection(), this);
    }

    @Override
    public void processBatch(@NotNull LocalDate dateFromInclusive, @NotNull LocalDate dateToExclusive) {
        // The id function is placed directly into the SQL, so every inserted row gets a freshly
        // generated id and discountEventId.
        String idFunc = DBUtil.getGuidNewIdFunction(getConnection());

        // Rows are collected in memory and inserted only after the query's result set has been
        // read in full.
        Collection<DiscountInfo> discounts = Lists.newArrayList();

        // The LEFT JOIN with IS NULL keeps only sale events that have no discount rows yet, so a
        // rerun skips events already converted. The range is half-open: a batch from 1 March to 1
        // April covers March dates only.
        new QueryBuilder(
                "   SELECT ise.id                                                       \n" +
                "        , ise.date                                                     \n" +
                "        , ise.revision                                                 \n" +
                "        , ise.discountSums                                             \n" +
                "        , ise.dishAmount                                               \n" +
                "     FROM ItemSaleEvent ise                                            \n" +
                "LEFT JOIN ItemSaleEventDiscount ised ON ise.id = ised.itemSaleEventId  \n" +
                "    WHERE ? <= ise.date AND ise.date < ?                               \n" +
                "      AND ise.discountSums IS NOT NULL                                 \n" +
                "      AND ised.itemSaleEventId IS NULL                                 \n" +
                ";                                                                      \n",
                dateFromInclusive, dateToExclusive)
                .executeQuery(getConnection(), result -> {
                    while (result.next()) {
                        String xml = result.getString(4);
                        // A blank discountSums text yields no rows; such an event stays
                        // unconverted and is selected again on the next run.
                        if (StringUtils.isBlank(xml)) continue;

                        Guid iseId = DBUtil.getGuid(result, 1, getConnection());
                        Date iseDate = result.getTimestamp(2);
                        int revision = result.getInt(3);
                        // dishAmount goes through guardNulls because the source value may be null,
                        // while the target column is declared not null.
                        BigDecimal dishAmount = DecimalUtils.guardNulls(result.getBigDecimal(5));

                        XMLValue value = XMLValue.fromOuterXml(xml);

                        // Each entry of the sums map pairs a discount type id (the key) with its
                        // sum, and each entry becomes one row. A null key or sum makes
                        // requireNonNull throw, which aborts the batch.
                        Map<XMLValue, XMLValue> map = value.getProperty("sums").getMapValue();
                        for (Map.Entry<XMLValue, XMLValue> entry : map.entrySet()) {
                            BigDecimal sum = Objects.requireNonNull(entry.getValue().getBigDecimalValue());
                            Guid discountTypeId = Objects.requireNonNull(entry.getKey().getGuidValue());

                            boolean isDiscount = isDiscount(sum, dishAmount, additionIds, discountTypeId);

                            discounts.add(createDiscountInfo(
                                    Objects.requireNonNull(iseId), iseDate, revision, discountTypeId, sum, dishAmount, isDiscount));
                        }
                    }
                });

        // One INSERT per collected row, copying the sale event's revision; isCombo is always false
        // for migrated data.
        for (DiscountInfo d : discounts) {
            new QueryBuilder(
            "INSERT INTO ItemSaleEventDiscount (id, revision, itemSaleEventId, itemSaleEventDate, discountEventId,\n" +
            " discountType, discountSum, increaseSum, dishAmount, isDiscount, isCombo)                            \n" +
            "     VALUES ( " + idFunc + ", ?, ?, ?, " + idFunc + ", ?, ?, ?, ?, ?, ?)                             \n",
                d.revision, d.itemId, d.itemDate, d.discountType, d.discountSum, d.increaseSum,
                d.dishAmount, d.isDiscount, /*isCombo*/false)
            .executeUpdate(getConnection());
        }
    }

    /**
     * A positive sum is a discount and a negative sum is an increase. A zero sum cannot be judged
     * by its sign, so it counts as a discount unless its type is in additionIds. For example, 5
     * gives true, -3 gives false, and 0 with a type in additionIds gives false.
     */
    protected boolean isDiscount(@NotNull BigDecimal sum, @NotNull BigDecimal dishAmount,
                              @NotNull Set<Guid> additionIds, @NotNull Guid discountTypeId) {
        return DecimalUtils.isZero(sum)
                ? !additionIds.contains(discountTypeId)
                : DecimalUtils.isNotNullAndPositive(sum);
    }

    /**
     * Puts the sum into exactly one of the two columns and leaves the other at zero, storing
     * increases with the sign flipped. For example, a sum of 5 gives discountSum 5 and increaseSum
     * 0, while -3 gives discountSum 0 and increaseSum 3.
     */
    protected DiscountInfo createDiscountInfo(@NotNull Guid itemId, @NotNull Date itemDate, int revision,
                                              @NotNull Guid discountType, @NotNull BigDecimal sum, @NotNull BigDecimal dishAmount,
                                              boolean isDiscount) {
        return new DiscountInfo(itemId, itemDate, revision, discountType,
                isDiscount ? sum            : BigDecimal.ZERO,
                isDiscount ? BigDecimal.ZERO: sum.negate(),
                dishAmount, isDiscount);
    }


    /**
     * One pending ItemSaleEventDiscount row; processBatch reads its private fields directly when
     * building the INSERT.
     */
    protected static class DiscountInfo {
        private Guid itemId;
        private Date itemDate;
        private int revision;
        private Guid discountType;
        private BigDecimal discountSum;
        private BigDecimal increaseSum;
        private BigDecimal dishAmount;
        private boolean isDiscount;

        public DiscountInfo(@NotNull Guid itemId, @NotNull Date itemDate, int revision, @NotNull Guid discountType,
                            @NotNull BigDecimal discountSum, @NotNull BigDecimal increaseSum, @NotNull BigDecimal dishAmount,
                            boolean isDiscount) {
            this.itemId = itemId;
            this.itemDate = DateUtils.copyDate(itemDate);
            this.revision = revision;
            this.discountType = discountType;
            this.discountSum = discountSum;
            this.increaseSum = increaseSum;
            this.dishAmount = dishAmount;
            this.isDiscount = isDiscount;
        }
    }
}
