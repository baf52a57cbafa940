/*
 * For PriceListItem and TreeMenuChangeDocumentItem, ensures that an ntext column
 * includeForCategories exists, then fills it in every row where it is still NULL.
 */
package resto.db.upgrade.script.v3_6;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class IncludeForCategoriesColumnUpgrade extends UpgradeScript {

    /**
     * %s is the table name. For each key k under /r in pricesForCategories, the XQuery outputs k
     * followed by <v>true</v>. For example, <r><k>a</k><v>5</v></r> becomes
     * <r><k>a</k><v>true</v></r>. A NULL or empty <r></r> gives '<r></r>'. Rows that already have
     * a value are left alone by the WHERE clause.
     */
    private static final String QUERY =
            "UPDATE %s SET includeForCategories = CASE \n" +
            "WHEN pricesForCategories IS NOT NULL \n" +
            "AND CONVERT(nvarchar(max), pricesForCategories) <> N'<r></r>' THEN \n" +
            "CONVERT(ntext, \n" +
            "CONVERT(nvarchar(max), \n" +
            "CONVERT(xml, pricesForCategories).query('\n" +
            "<r>{\n" +
            "for $k in /r/k \n" +
            "return ($k, <v>true</v>)\n" +
            "}</r>')))\n" +
            "ELSE '<r></r>' END\n" +
            "WHERE includeForCategories IS NULL\n";

    @Override
    public void runUpgradeScript() throws Exception {
        // Создаем поле includeForCategories и заполняем его в таблицах Правило цен и Правило меню,
        // если оно пустое или не существует.
        updateTable("PriceListItem");
        updateTable("TreeMenuChangeDocumentItem");
    }

    private void updateTable(String tableName) {
        // The column must exist before the update refers to it.
        DBUtil.createColumnIfNotExists(getConnection(), tableName, "includeForCategories", "ntext");
        executeUpdate(String.format(QUERY, tableName));
    }
}
