/*
 * Adds a tinyint flag column named banquet to SalesDocument and one named orderBanquet to
 * ItemSaleEvent, with every existing row set to 0.
 */
package resto.db.upgrade.script.v4_1;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddBanquetColumnsToSalesDocumentAndISE extends UpgradeScript {
    private static final String SALES_DOCUMENT_TABLE_NAME = "SalesDocument";
    private static final String SALES_DOCUMENT_COLUMN_NAME = "banquet";
    private static final String ISE_TABLE_NAME = "ItemSaleEvent";
    private static final String ISE_COLUMN_NAME = "orderBanquet";
    private static final String QUERY_SET_DEFAULT_VALUE = "UPDATE %s SET %s = 0";

    /**
     * A missing table is skipped, and an existing column is left untouched, values included, so
     * repeated runs change nothing.
     */
    private void addColumn(String tableName, String columnName) {
        if (!DBUtil.tableExists(getConnection(), tableName)) return;

        //create column
        if (!DBUtil.columnExists(getConnection(), tableName, columnName)) {
            // The column is created nullable, filled with 0 for all current rows, and only then
            // altered, so no row is left without a value when the alter runs.
            DBUtil.createNullableColumn(getConnection(), tableName, columnName, "tinyint");
            DBUtil.execute(getConnection(), String.format(QUERY_SET_DEFAULT_VALUE, tableName, columnName));
            DBUtil.alterColumnIfExists(getConnection(), tableName, columnName, "tinyint", true);
        }
    }

    @Override
    public void runUpgradeScript() throws Exception {
        addColumn(SALES_DOCUMENT_TABLE_NAME, SALES_DOCUMENT_COLUMN_NAME);
        addColumn(ISE_TABLE_NAME, ISE_COLUMN_NAME);
    }
}
