/*
 * Merges the rows of TreeMenuChangeDocumentItem, one document at a time. Rows that compare equal
 * become a single row whose departments column holds an XML collection of all their department
 * ids, and the old single department column is then dropped. runUpgradeScript checks the column
 * set, rebuilds a temporary table with the target layout, moves rows that already carry
 * departments into it unchanged, and adds merged rows that createMergedItemsInTempTable builds for
 * each document. The original table is then emptied, gets departments in place of department, and
 * takes every row back from the temporary table, which is dropped. departmentIdToClassName must be
 * filled before merging starts, because serialize reads it.
 */
package resto.db.upgrade.script.v8_3;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.QuerySplitterByDocuments;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.helpers.LoggingHelper;
import resto.db.upgrade.helpers.TreeMenuChangeDocumentItemMerged;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Данные в TreeMenuChangeDocumentItem, которые имеют одинаковые product + productSize + including + newPrice + cookingPlaceType +
 * isDishOfDay + isFlyerProgram + pricesForCategories + includeForCategories + containerId (включая null),
 * нужно объединить в одну запись, объединяя departments.
 * Все department нужно перенести из столбца department в departments.
 * Для всех department нужно записать конкретный класс.
 */
@AcceleratedUpgrade(
        table = "TreeMenuChangeDocumentItem",
        dateColumn = "",
        columnsUpdater = false,
        indexes = @TableIndex(columnNames = "document_id")
)
public class MergeTreeMenuChangeDocumentItemsUpgrade extends UpgradeScript {

    /**
     * Limit on how many corrupted rows are printed in the error. The query fetches one row more
     * than this, so the message can tell whether further rows exist.
     */
    private static final int MAX_ROWS_IN_EXCEPTION = 50;
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Maps a department id to its concrete entity class name. It is filled in runUpgradeScript
     * before any merging and read by serialize; ids missing from it are written without a concrete
     * class.
     */
    private Map<Guid, String> departmentIdToClassName = new HashMap<>();

    @Override
    public void runUpgradeScript() throws Exception {
        // Once department is gone there is nothing left to merge, so running again after a
        // finished upgrade does nothing.
        if (!DBUtil.columnExists(getConnection(), "TreeMenuChangeDocumentItem", "department")) {
            return;
        }
        // Column types are looked up through the connection and reused for the temporary table,
        // for productSize and for the departments column.
        final String guidType = DBUtil.getGuidTypeName(getConnection());
        final String textType = DBUtil.getTextTypeName(getConnection());
        final String booleanType = DBUtil.getBooleanTypeName(getConnection());
        final String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
        // productSize is made to exist first, because the merge query selects it and both copy
        // queries list it.
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocumentItem", "productSize", guidType, true);
        // These 14 columns define the temporary table and match the column lists of the copy
        // queries. department is left out because its values end up inside departments.
        Pair<String, String>[] columnDefinitions = new Pair[]{
                Pair.create("id", guidType)
                , Pair.create("containerId", guidType)
                , Pair.create("cookingPlaceType", guidType)
                , Pair.create("departments", textType)
                , Pair.create("includeForCategories", textType)
                , Pair.create("including", booleanType)
                , Pair.create("isDishOfDay", booleanType)
                , Pair.create("isFlyerProgram", booleanType)
                , Pair.create("newPrice", numericType)
                , Pair.create("num", "int")
                , Pair.create("pricesForCategories", textType)
                , Pair.create("product", guidType)
                , Pair.create("productSize", guidType)
                , Pair.create("document_id", guidType)
        };
        // проверяем, что в таблице нет колонок, о которых скрипт не знает
        List<String> unknownColumns = DBUtil.getTableColumnNames(getConnection(), "TreeMenuChangeDocumentItem").stream()
                .filter(name -> Arrays.stream(columnDefinitions).noneMatch(pair -> name.equalsIgnoreCase(pair.getFirstStrict())) && !"department".equalsIgnoreCase(name))
                .collect(Collectors.toList());
        // Any other column would be lost when the original table is truncated and refilled from
        // the temporary table, so the upgrade stops before it touches any data.
        if (!unknownColumns.isEmpty()) {
            // новую колонку нужно добавить в createMergedItemsInTempTable
            throw RestoException.format("Cannot merge TreeMenuChangeDocumentItems. Unknown columns found: %s", unknownColumns);
        }

        // Dropping first discards any temporary table left behind by an interrupted earlier run.
        DBUtil.dropAndCreateTable(getConnection(), "TreeMenuChangeDocumentItem_temp", columnDefinitions);

        // Колонка departments уже есть: скрипт мог частично отработать ранее, уже слитые записи переносим во временную таблицу.
        if (DBUtil.columnExists(getConnection(), "TreeMenuChangeDocumentItem", "departments")) {
            // A row with both columns filled would be copied to the temporary table as if already
            // merged, and its department value would be lost, so finding even one such row aborts
            // the upgrade.
            List<Map<String, Object>> corrupterRowsResult = DBUtil.executeQueryAndMapRows(getConnection(), getSqlQueryToFindCorruptedRows(false));
            if (!corrupterRowsResult.isEmpty()) {
                // The query returns at most MAX_ROWS_IN_EXCEPTION + 1 rows, so a size above the
                // limit means more exist. For example, 51 rows give a "First 50" header and the
                // unlimited query is appended, while 50 or fewer rows add neither text.
                String addTextForManyCorruptions1 = corrupterRowsResult.size() > MAX_ROWS_IN_EXCEPTION
                        ? String.format("First %d corrupted rows:%n", MAX_ROWS_IN_EXCEPTION) : "";
                String addTextForManyCorruptions2 = corrupterRowsResult.size() > MAX_ROWS_IN_EXCEPTION
                        ? String.format("To find all corrupted rows execute the query:%n%s", getSqlQueryToFindCorruptedRows(true)) : "";
                // ошибка, таблица TreeMenuChangeDocumentItem находится не в чистом состоянии, дальше опасно работать, выходим
                throw RestoException.format("Found TreeMenuChangeDocumentItems with both department and departments columns filled.%n%s%s%n%s",
                        addTextForManyCorruptions1, LoggingHelper.formatResultSet(corrupterRowsResult, MAX_ROWS_IN_EXCEPTION), addTextForManyCorruptions2);
            }
            // Rows already merged go to the temporary table unchanged and are then deleted from
            // the source. The per-document merge below therefore sees only rows that still use
            // department.
            copyMergedItemsToTempTable();
            new QueryBuilder("DELETE FROM TreeMenuChangeDocumentItem WHERE departments IS NOT NULL;").execute(getConnection());
        }

        XMLEntityDao dao = getXmlDao();
        // Only Department entities of the three listed class names are iterated, and each id is
        // mapped to its record class name for serialize.
        for (XMLEntity department : dao.iterateAll("Department", new String[]{"CentralOffice", "CentralStore", "Manufacture"})) {
            departmentIdToClassName.put(department.getId(), department.getEntityRecordClassName());
        }
        LOG.info("Merging items into temporary table...");
        // Each batch holds one document, because createMergedItemsInTempTable uses getOnlyElement,
        // which throws unless it gets exactly one id.
        new QuerySplitterByDocuments("TreeMenuChangeDocumentItem", "document_id", this)
                .docsInBatch(1).splitAndProcess(getConnection(), this::createMergedItemsInTempTable);

        // Every row now has its final form in the temporary table, so the original can be emptied
        // before its columns change.
        new QueryBuilder("TRUNCATE TABLE TreeMenuChangeDocumentItem;").execute(getConnection());
        // departments is created and department dropped while the table is empty, so no existing
        // row has to be converted.
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocumentItem", "departments", textType, false);

        DBUtil.dropColumnIfExists(getConnection(), "TreeMenuChangeDocumentItem", "department");
        LOG.info("Copying merged items into the original table...");
        // The copy back has no WHERE clause, so it moves every temporary row. The temporary table
        // is dropped only if this copy returns without throwing.
        copyMergedItemsToOrigTable();
        new QueryBuilder("DROP TABLE TreeMenuChangeDocumentItem_temp;").execute(getConnection());
    }

    /**
     * With unlimited false, top and limit clauses for MAX_ROWS_IN_EXCEPTION + 1 rows come from the
     * connection's dialect. With true, both are empty, so the same text lists every corrupted row
     * when run by hand. Rows are ordered by document date, document id and item num.
     */
    private String getSqlQueryToFindCorruptedRows(boolean unlimited) {
        String sqlTop = unlimited ? "" : DBUtil.getTopClauseOrEmpty(getConnection(), MAX_ROWS_IN_EXCEPTION + 1);
        String sqlLimit = unlimited ? "" : DBUtil.getLimitClauseOrEmpty(getConnection(), MAX_ROWS_IN_EXCEPTION + 1);
        return String.format(
                "   SELECT %s doc.id AS documentId                                     \n" +
                "        , doc.dateIncoming AS documentDate                            \n" +
                "        , doc.documentNumber AS documentNumber                        \n" +
                "        , item.id AS itemId                                           \n" +
                "        , item.product AS productId                                   \n" +
                "        , item.productSize AS productSizeId                           \n" +
                "     FROM TreeMenuChangeDocumentItem item                             \n" +
                "     JOIN TreeMenuChangeDocument doc ON (doc.id = item.document_id)   \n" +
                "    WHERE item.department IS NOT NULL                                 \n" +
                "      AND item.departments IS NOT NULL                                \n" +
                " ORDER BY doc.dateIncoming                                            \n" +
                "        , doc.id                                                      \n" +
                "        , item.num                                                    \n" +
                " %s                                                                   \n" +
                ";                                                                     \n"
            , sqlTop, sqlLimit
        );
    }

    private void copyMergedItemsToOrigTable() {
        copyMergedItemsImpl(true);
    }

    private void copyMergedItemsToTempTable() {
        copyMergedItemsImpl(false);
    }

    /**
     * fromTemp true copies every temporary row into the original table. false copies from the
     * original into the temporary table only the rows whose departments is set. Both directions
     * share one column list, which must stay in step with the column check in runUpgradeScript.
     */
    private void copyMergedItemsImpl(boolean fromTemp) {
        String destTable = fromTemp ? "TreeMenuChangeDocumentItem" : "TreeMenuChangeDocumentItem_temp";
        String origTable = fromTemp ? "TreeMenuChangeDocumentItem_temp" : "TreeMenuChangeDocumentItem";
        String whereClause = fromTemp ? "" : "WHERE departments IS NOT NULL";
        new QueryBuilder(String.format(
                "INSERT INTO %s (                     \n" +
                "            id                       \n" +
                "          , containerId              \n" +
                "          , cookingPlaceType         \n" +
                "          , departments              \n" +
                "          , includeForCategories     \n" +
                "          , including                \n" +
                "          , isDishOfDay              \n" +
                "          , isFlyerProgram           \n" +
                "          , newPrice                 \n" +
                "          , num                      \n" +
                "          , pricesForCategories      \n" +
                "          , product                  \n" +
                "          , productSize              \n" +
                "          , document_id              \n" +
                "          )                          \n" +
                "     SELECT id                       \n" +
                "          , containerId              \n" +
                "          , cookingPlaceType         \n" +
                "          , departments              \n" +
                "          , includeForCategories     \n" +
                "          , including                \n" +
                "          , isDishOfDay              \n" +
                "          , isFlyerProgram           \n" +
                "          , newPrice                 \n" +
                "          , num                      \n" +
                "          , pricesForCategories      \n" +
                "          , product                  \n" +
                "          , productSize              \n" +
                "          , document_id              \n" +
                "       FROM %s                       \n" +
                "         %s                          \n" +
                ";                                    \n", destTable, origTable, whereClause
            )
        ).execute(getConnection());
    }

    /**
     * ids holds the batch's single document id. Rows are read in num order into a LinkedHashMap
     * keyed by the item itself. An item equal to one already seen adds its departments to that
     * first item and is discarded, and first-seen order is kept. Example: num 0 (dept A), num 1
     * (another item) and num 2 (same as num 0, dept B) become two rows: the first row's id with
     * departments {A, B}, and the num 1 item.
     */
    private void createMergedItemsInTempTable(@NotNull List<Guid> ids) {
        final Guid documentId = Iterables.getOnlyElement(ids);
        Map<MergedDocumentItem, MergedDocumentItem> items = new LinkedHashMap<>();

        new QueryBuilder(
                "SELECT    id                   AS id                    \n" +
                "        , department           AS department            \n" +
                "        , product              AS product               \n" +
                "        , productSize          AS productSize           \n" +
                "        , including            AS including             \n" +
                "        , newPrice             AS newPrice              \n" +
                "        , cookingPlaceType     AS cookingPlaceType      \n" +
                "        , isDishOfDay          AS isDishOfDay           \n" +
                "        , isFlyerProgram       AS isFlyerProgram        \n" +
                "        , pricesForCategories  AS pricesForCategories   \n" +
                "        , includeForCategories AS includeForCategories  \n" +
                "        , containerId          AS containerId           \n" +
                "        , document_id          AS document_id           \n" +
                "     FROM TreeMenuChangeDocumentItem                    \n" +
                "    WHERE document_id = ?                               \n" +
                " ORDER BY num                                           \n" +
                ";                                                       \n",
                documentId
        ).executeQuery(getConnection(), result -> {
            while (result.next()) {
                // Each row starts with a one-element department list. JDBC getBoolean turns a NULL
                // flag into false.
                MergedDocumentItem item = new MergedDocumentItem(result, getConnection());
                items.merge(item, item, (existing, justCreated) -> {
                    existing.getDepartments().addAll(justCreated.getDepartments());
                    return existing;
                });
            }
        });

        // num is reassigned from 0 upward in first-seen order, which closes the gaps left by
        // merged rows.
        int num = 0;
        for (MergedDocumentItem item : items.values()) {
            // Both category columns are inserted as the raw text that was read, not rebuilt from
            // the parsed maps.
            new QueryBuilder(
                    "INSERT INTO TreeMenuChangeDocumentItem_temp (                 \n" +
                    "            id                                                \n" +
                    "          , containerId                                       \n" +
                    "          , cookingPlaceType                                  \n" +
                    "          , departments                                       \n" +
                    "          , includeForCategories                              \n" +
                    "          , including                                         \n" +
                    "          , isDishOfDay                                       \n" +
                    "          , isFlyerProgram                                    \n" +
                    "          , newPrice                                          \n" +
                    "          , num                                               \n" +
                    "          , pricesForCategories                               \n" +
                    "          , product                                           \n" +
                    "          , productSize                                       \n" +
                    "          , document_id                                       \n" +
                    "          )                                                   \n" +
                    "          VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)   \n" +
                    ";                                                             \n",
                    item.getId(),
                    item.getContainerId(),
                    item.getCookingPlaceType(),
                    serialize(item.getDepartments()),
                    item.getIncludeForCategoriesRaw(),
                    item.isIncluding(),
                    item.isDishOfDay(),
                    item.isFlyerProgram(),
                    item.getNewPrice(),
                    num++,
                    item.getPricesForCategoriesRaw(),
                    item.getProduct(),
                    item.getProductSize(),
                    item.getDocumentId()
            ).executeUpdate(getConnection());
        }
    }

    /**
     * Builds an XML collection with one GUID value per department id. Each value is tagged with
     * its concrete class name when the id was among the loaded departments. The string form of the
     * collection is what gets stored in departments.
     */
    private @NotNull String serialize(@NotNull Set<Guid> departmentId) {
        List<XMLValue> departments = departmentId.stream().map(id -> {
            XMLValue department = XMLValue.fromOuterXml("<unused></unused>"); // что угодно можно написать
            department.setGuidValue(id);
            String className = departmentIdToClassName.get(id);
            if (className != null) {
                department.setConcreteClassName(className);
            }
            return department;
        }).collect(Collectors.toList());
        XMLValue result = XMLValue.fromOuterXml("<r></r>"); // что угодно можно написать
        result.setCollectionValue(departments);
        return result.toString();
    }

    /**
     * Represents one source row. The parsed category maps go to the base type, whose inherited
     * equality decides which rows merge. The raw texts and the document id are kept alongside for
     * the insert.
     */
    private static class MergedDocumentItem extends TreeMenuChangeDocumentItemMerged<Guid, Guid, Guid, Guid, Guid, Guid> {

        private final String pricesForCategoriesRaw;
        private final String includeForCategoriesRaw;
        private final Guid documentId;

        MergedDocumentItem(ResultSet result, Connection connection) throws SQLException {
            super(
                    DBUtil.getGuid(result, "id", connection),
                    Lists.newArrayList(DBUtil.getGuid(result, "department", connection)),
                    DBUtil.getGuid(result, "product", connection),
                    DBUtil.getGuid(result, "productSize", connection),
                    result.getBoolean("including"),
                    result.getBigDecimal("newPrice"),
                    null,
                    false,
                    DBUtil.getGuid(result, "cookingPlaceType", connection),
                    result.getBoolean("isDishOfDay"),
                    result.getBoolean("isFlyerProgram"),
                    deserializeMap(result.getString("pricesForCategories"), BigDecimal.class),
                    deserializeMap(result.getString("includeForCategories"), boolean.class),
                    DBUtil.getGuid(result, "containerId", connection)
            );
            // The raw texts are kept so the insert writes them back exactly as they were stored.
            this.pricesForCategoriesRaw = result.getString("pricesForCategories");
            this.includeForCategoriesRaw = result.getString("includeForCategories");
            this.documentId = DBUtil.getGuid(result, "document_id", connection);
        }

        String getPricesForCategoriesRaw() {
            return pricesForCategoriesRaw;
        }

        String getIncludeForCategoriesRaw() {
            return includeForCategoriesRaw;
        }

        Guid getDocumentId() {
            return documentId;
        }

        /**
         * Null or blank text gives an empty map. Otherwise each XML map entry becomes a GUID key
         * whose value is converted to valueClass.
         */
        private static <V> Map<Guid, V> deserializeMap(@Nullable String serialized, @NotNull Class<? extends V> valueClass) {
            Map<Guid, V> deserialized = new HashMap<>();
            if (!StringUtils.hasText(serialized)) {
                return deserialized;
            }
            XMLValue xml = XMLValue.fromOuterXml(serialized);
            xml.getMapValue().forEach((key, value) -> deserialized.put(key.getGuidValue(), value.getValueOfType(valueClass)));
            return deserialized;
        }
    }
}
