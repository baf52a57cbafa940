/*
 * Moves the pre-calculation item lists stored as XML in IncomingInventory.firstStep into rows of
 * IncomingInventoryItem and a new IncomingInventory_DisassembledProduct table. runUpgradeScript
 * first prepares the schema: it marks existing item rows with dtype SECOND, adds the productSize,
 * isDisassembled, recalculationDate and turnover columns, and creates the disassembled-product
 * table. It then reads every non-null firstStep document. Items are parsed through
 * parseInventoryItem and chooseStatus, and map entries become DisassembledProduct holders, all
 * kept in memory. After that it inserts the items with dtype FIRST and the products, and finally
 * drops firstStep. The order matters: the inserts need the new columns, and the XML is dropped
 * only after it has been read and copied.
 */
package resto.db.upgrade.script.v7_5;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;
import resto.utils.Pair;

/**
 * Новая таблица IncomingInventoryItem содержит список позиций прихода перед расчетом. Ранее информация о позициях
 * хранилась в IncomingInventory.firstStep в XML формате
 */
@AcceleratedUpgrade(table = "IncomingInventoryItem", dateColumn = "", columnsUpdater = true)
public class ConvertIncomingInventoryFirstStepToIncomingInventoryItemUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Without the target table nothing can be migrated, so the schema changes are skipped as
        // well.
        if (!DBUtil.tableExists(getConnection(), "IncomingInventoryItem")) {
            return;
        }

        String charType = DBUtil.getCharTypeName(getConnection(), 8);
        // Rows present before this migration get 'SECOND' in a null dtype before the column
        // becomes not-null. Rows written below get 'FIRST', which separates the two kinds in one
        // table.
        new ColumnsUpdater(this)
                .updateTable("IncomingInventoryItem")
                .column("dtype")
                .makeNotNull()
                .setType(charType)
                .fillWith("'SECOND'")
                .whereColumnIsNull()
                .run();

        String guidTypeName = DBUtil.getGuidTypeName(getConnection());
        String booleanType = DBUtil.getBooleanTypeName(getConnection());
        String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);
        String dateTimeType = DBUtil.getDateTimeTypeName(getConnection());
        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());

        DBUtil.createColumnIfNotExists(getConnection(), "IncomingInventoryItem", "productSize", guidTypeName);

        // Null flags are filled with false before the column becomes not-null. This matches the
        // default parseInventoryItem uses when the XML has no isDisassembled.
        new ColumnsUpdater(this)
                .updateTable("IncomingInventoryItem")
                .column("isDisassembled")
                .makeNotNull()
                .setType(booleanType)
                .fillWith(booleanFalse)
                .whereColumnIsNull()
                .run();

        DBUtil.createColumnIfNotExists(getConnection(), "IncomingInventoryItem", "recalculationDate", dateTimeType);

        DBUtil.createColumnIfNotExists(getConnection(), "IncomingInventoryItem", "turnover", numericType);

        String guidType = DBUtil.getGuidTypeName(getConnection());

        // Each row links one inventory to one disassembled product and its amount, and all three
        // columns are not-null.
        DBUtil.createOrAlterTable(getConnection(), "IncomingInventory_DisassembledProduct",
                Pair.create("inventory_id", guidType + " not null"),
                Pair.create("product_id", guidType + " not null"),
                Pair.create("amount", numericType + " not null "));

        // Without a firstStep column there is no XML to convert, so the script stops after the
        // schema changes.
        if (!DBUtil.columnExists(getConnection(), "IncomingInventory", "firstStep")) {
            return;
        }

        // Everything parsed is collected here, and the inserts start only after the whole query
        // has been read.
        Collection<IncomingInventoryItem> itemsFirstStep = new ArrayList<>();
        Collection<DisassembledProduct> disassembledProducts = new ArrayList<>();

        new QueryBuilder("SELECT id, firstStep FROM IncomingInventory WHERE firstStep IS NOT NULL")
                .executeQuery(getConnection(), result -> {

                    while (result.next()) {
                        String xml = result.getString(2);
                        // A blank document is skipped just like a SQL NULL.
                        if (StringUtils.isBlank(xml)) {
                            continue;
                        }
                        // A null inventory id throws NullPointerException and aborts the whole
                        // upgrade, not just this row.
                        Guid inventoryId = Objects.requireNonNull(DBUtil.getGuid(result, 1, getConnection()));
                        XMLValue xmlFirstStep = XMLValue.fromOuterXml(xml);

                        // A document whose root value is null holds neither items nor disassembled
                        // products.
                        if (xmlFirstStep.isNull()) {
                            continue;
                        }
                        if (!xmlFirstStep.isPropertyNull("items")) {
                            XMLValue xmlItems = xmlFirstStep.getProperty("items");

                            // Each collection element becomes one item row tied to this inventory.
                            // A missing required field throws inside parseInventoryItem.
                            for (XMLValue itemsXml : xmlItems.getCollectionValue()) {

                                itemsFirstStep.add(parseInventoryItem(inventoryId, itemsXml));
                            }
                        }

                        if (!xmlFirstStep.isPropertyNull("disassembledProducts")) {

                            XMLValue disassembledProductsXml = xmlFirstStep.getProperty("disassembledProducts");

                            // disassembledProducts is a map from product id to amount, and each
                            // entry becomes one row. A null key or value throws.
                            Map<XMLValue, XMLValue> mapValue = disassembledProductsXml.getMapValue();

                            for (Map.Entry<XMLValue, XMLValue> entry : mapValue.entrySet()) {

                                Guid productId = Objects.requireNonNull(entry.getKey().getGuidValue());
                                BigDecimal amount = Objects.requireNonNull(entry.getValue().getBigDecimalValue());

                                disassembledProducts.add(new DisassembledProduct(inventoryId, productId, amount));
                            }

                        }
                    }

                });

        // The 21 column names and the 21 values are listed in the same order, and the last value
        // fixes dtype to FIRST. Adding a column means changing the list, the placeholders and the
        // values together.
        for (IncomingInventoryItem item : itemsFirstStep) {
            new QueryBuilder("INSERT INTO IncomingInventoryItem (id, amount, num, product, comment, containerCount, containerId, \n" +
                    "containerName, count, countGross, currentActualAmount, isDisassembled,                             \n" +
                    " producer, productSize, recalculationDate, recalculationNumber, status,                             \n" +
                    "turnover, unit, inventory_id, dtype)                                                               \n" +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)                             \n"
                    , item.id, item.amount, item.num, item.productId, item.comment, item.containerCount, item.containerId,
                    item.containerName, item.count, item.countGross, item.currentActualAmount, item.isDisassembled,
                    item.producer, item.productSize, item.recalculationDate, item.recalculationNumber, item.status,
                    item.turnover, item.unit, item.inventoryId, "FIRST").executeUpdate(getConnection());
        }

        for (DisassembledProduct product : disassembledProducts) {

            new QueryBuilder("INSERT INTO IncomingInventory_DisassembledProduct (inventory_id, product_id, amount) VALUES (?, ?, ?)\n",
                    product.inventoryId, product.productId, product.amount)
                    .executeUpdate(getConnection());
        }

        // The XML column is dropped only after all inserts have run. If an insert throws, this
        // line is not reached and firstStep stays.
        DBUtil.dropColumnIfExists(getConnection(), "IncomingInventory", "firstStep");
    }

    @NotNull
    private IncomingInventoryItem parseInventoryItem(Guid inventoryId, XMLValue xml) {
        // The item's own XML id becomes the row id. num, product, amount, count and status are
        // required, and a null in any of the requireNonNull calls throws NullPointerException.
        Guid itemId = Objects.requireNonNull(xml.getId());
        int num = xml.getProperty("num").getIntValue();
        Guid product = Objects.requireNonNull(xml.getProperty("product").getGuidValue());
        java.math.BigDecimal amount = Objects.requireNonNull(xml.getProperty("amount").getBigDecimalValue());
        // A missing or null recalculationNumber is stored as 0.
        int recalculationNumber = xml.isPropertyNull("recalculationNumber") ? 0 : xml.getProperty("recalculationNumber").getIntValue();

        // containerName is read through tryGetProperty, so an absent property gives null. The
        // remaining optional fields are read through tryGetPropertyValue and may be null.
        XMLValue xmlContainerName = xml.tryGetProperty("containerName");
        String containerName = xmlContainerName != null ? xmlContainerName.getStringValue() : null;
        Guid containerId = xml.tryGetPropertyValue("containerId", value -> value.getGuidValue());
        Guid unit = xml.tryGetPropertyValue("unit", value -> value.getGuidValue());
        BigDecimal count = Objects.requireNonNull(xml.getProperty("count").getBigDecimalValue());
        BigDecimal countGross = xml.tryGetPropertyValue("countGross", value -> value.getBigDecimalValue());
        BigDecimal containerCount = xml.tryGetPropertyValue("containerCount", value -> value.getBigDecimalValue());
        Guid productSize = xml.tryGetPropertyValue("productSize", value -> value.getGuidValue());

        BigDecimal currentActualAmount = xml.tryGetPropertyValue("currentActualAmount", value -> value.getBigDecimalValue());
        BigDecimal turnover = xml.tryGetPropertyValue("turnover", value -> value.getBigDecimalValue());
        Date recalculationDate = xml.tryGetPropertyValue("recalculationDate", value -> value.getDateValue());
        Guid producer = xml.tryGetPropertyValue("producer", value -> value.getGuidValue());
        String comment = xml.tryGetPropertyValue("comment", value -> value.getStringValue());

        // The text status is stored as the integer code from chooseStatus.
        int status = chooseStatus(Objects.requireNonNull(xml.getProperty("status").getStringValue()));
        Boolean isDisassembled = xml.tryGetPropertyValue("isDisassembled", value -> value.getBooleanValue());
        // An absent isDisassembled is stored as false, because the field is a primitive boolean
        // and the column is not-null.
        if (isDisassembled == null) {
            isDisassembled = false;
        }

        return new IncomingInventoryItem(itemId, num, product, amount, inventoryId,
                recalculationNumber, containerName, containerId, unit, count,  countGross, containerCount, productSize,
                currentActualAmount, turnover, recalculationDate, producer, comment, status, isDisassembled);
    }

    /**
     * Maps the five text statuses to codes 0 to 4; for example, "RECALC" gives 2 and "NEW_CLEAR"
     * gives 4. Any other text throws RuntimeException, which stops the upgrade.
     */
    private static int chooseStatus(String textStatus) {
        switch (textStatus) {
            case "NEW":
                return 0;
            case "SAVE":
                return 1;
            case "RECALC":
                return 2;
            case "NEW_FOR_RECALC":
                return 3;
            case "NEW_CLEAR":
                return 4;
            default:
                throw new RuntimeException("unknown status " + textStatus);
        }
    }

    private static class IncomingInventoryItem {

        private Guid id;
        private int num;
        private Guid productId;
        private BigDecimal amount;
        private Guid inventoryId;
        /**
         * Declared as Integer, but parseInventoryItem always passes an int, so it is never null
         * here.
         */
        private Integer recalculationNumber;
        @Nullable
        private String containerName;
        @Nullable
        private Guid containerId;
        @Nullable
        private Guid unit;
        private BigDecimal count;
        @Nullable
        private BigDecimal countGross;
        @Nullable
        private BigDecimal containerCount;
        @Nullable
        private Guid productSize;
        @Nullable
        private BigDecimal currentActualAmount;
        @Nullable
        private BigDecimal turnover;
        @Nullable
        private Date recalculationDate;
        @Nullable
        private Guid producer;
        @Nullable
        private String comment;
        private int status;
        private boolean isDisassembled;

        IncomingInventoryItem(Guid id, int num, Guid productId, java.math.BigDecimal amount, Guid inventoryId, Integer recalculationNumber,
                              @Nullable String containerName, @Nullable Guid containerId, @Nullable Guid unit,
                              BigDecimal count, @Nullable BigDecimal countGross, @Nullable BigDecimal containerCount,
                              @Nullable Guid productSize, @Nullable BigDecimal currentActualAmount,
                              @Nullable BigDecimal turnover, @Nullable Date recalculationDate, @Nullable Guid producer,
                              @Nullable String comment, int status, boolean isDisassembled) {

            this.id = id;
            this.num = num;
            this.productId = productId;
            this.amount = amount;
            this.inventoryId = inventoryId;
            this.recalculationNumber = recalculationNumber;
            this.containerName = containerName;
            this.containerId = containerId;
            this.unit = unit;
            this.count = count;
            this.countGross = countGross;
            this.containerCount = containerCount;
            this.productSize = productSize;
            this.currentActualAmount = currentActualAmount;
            this.turnover = turnover;
            this.recalculationDate = recalculationDate;
            this.producer = producer;
            this.comment = comment;
            this.status = status;
            this.isDisassembled = isDisassembled;
        }
    }

    /**
     * Holds one parsed map entry, that is, one row of IncomingInventory_DisassembledProduct, until
     * the insert loop writes it.
     */
    private static class DisassembledProduct {

        private Guid inventoryId;
        private Guid productId;
        private BigDecimal amount;

        public DisassembledProduct(Guid inventoryId, Guid productId, BigDecimal amount) {
            this.inventoryId = inventoryId;
            this.productId = productId;
            this.amount = amount;
        }
    }
}
