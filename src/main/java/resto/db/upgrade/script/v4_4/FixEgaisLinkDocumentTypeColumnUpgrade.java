/*
 * Converts internalDocumentType in the two EGAIS shop link tables from integer codes to document
 * type names. It first re-alters internalDocumentId to the database's GUID type in each table.
 * Then, where internalDocumentType exists, it alters that column to a 32-character type and
 * rewrites the codes with one UPDATE per name.
 */
package resto.db.upgrade.script.v4_4;

import static resto.db.DBUtil.alterColumnIfExists;
import static resto.db.DBUtil.columnExists;
import static resto.db.DBUtil.getCharTypeName;
import static resto.db.DBUtil.getGuidTypeName;

import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Старые типы документов были в виде Integer
 * Новые - в виде названий
 * Для старых нужно заменить их значение Integer на введенное позже имя
 */
public class FixEgaisLinkDocumentTypeColumnUpgrade extends UpgradeScript {

    private static final String[] LINK_TABLES = {
            "EgaisShopIncomingLink",
            "EgaisShopWriteoffLink",
    };

    /**
     * The position of a name in this array is the code it replaces: INCOMING_INVOICE replaces 0,
     * and VAT_INVOICE, the 31st entry, replaces 30. Inserting or reordering entries would map old
     * codes to the wrong names.
     */
    private static final String[] DOCUMENT_TYPES = new String[]{
            "INCOMING_INVOICE",
            "INCOMING_INVENTORY",
            "INCOMING_SERVICE",
            "OUTGOING_SERVICE",
            "WRITEOFF_DOCUMENT",
            "SALES_DOCUMENT",
            "SESSION_ACCEPTANCE",
            "INTERNAL_TRANSFER",
            "OUTGOING_INVOICE",
            "RETURNED_INVOICE",
            "PRODUCTION_DOCUMENT",
            "TRANSFORMATION_DOCUMENT",
            "PRODUCTION_ORDER",
            "CONSOLIDATED_ORDER",
            "PREPARED_REGISTER",
            "MENU_CHANGE",
            "PRODUCT_REPLACEMENT",
            "SALES_RETURN_DOCUMENT",
            "DISASSEMBLE_DOCUMENT",
            "FUEL_ACCEPTANCE",
            "FUEL_GAGING_DOCUMENT",
            "PAYROLL",
            "INCOMING_CASH_ORDER",
            "OUTGOING_CASH_ORDER",
            "EGAIS_BALANCE_QUERY",
            "EGAIS_OUTGOING_INVOICE",
            "EGAIS_SHOP_INCOMING",
            "EGAIS_SHOP_TRANSFER",
            "EGAIS_SHOP_WRITEOFF",
            "EDI_ORDER",
            "VAT_INVOICE",
    };

    @Override
    public void runUpgradeScript() throws Exception {

        // The GUID type name is taken from this connection, so the DDL matches the connected
        // database.
        for (String tableName : LINK_TABLES) {
            String guidType = getGuidTypeName(getConnection());
            alterColumnIfExists(getConnection(), tableName, "internalDocumentId", guidType, true);
        }

        for (String tableName : LINK_TABLES) {
            String charType32 = getCharTypeName(getConnection(), 32);
            if (columnExists(getConnection(), tableName, "internalDocumentType")) {

                // The column is altered before the updates so the names fit. The longest name,
                // TRANSFORMATION_DOCUMENT, has 23 characters and fits in 32.
                alterColumnIfExists(getConnection(), tableName, "internalDocumentType", charType32, true);

                // Each index i is turned into the text code it replaces, one statement per array
                // entry.
                for (int i = 0; i < (DOCUMENT_TYPES.length); i++) {
                    String sql = String.format("UPDATE %S SET internalDocumentType = ? WHERE internalDocumentType = ?", tableName);
                    // Codes are matched as strings, so a row holding '4' becomes
                    // WRITEOFF_DOCUMENT. No name equals a code, so converted rows are left alone
                    // and a rerun changes nothing.
                    new QueryBuilder(sql, DOCUMENT_TYPES[i], Integer.toString(i)).executeUpdate(getConnection());
                }
            }
        }

    }

}
