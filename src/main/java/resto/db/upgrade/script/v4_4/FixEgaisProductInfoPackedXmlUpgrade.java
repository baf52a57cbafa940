/*
 * Repairs the packed flag inside the productInfo XML text of four EGAIS item tables, deciding its
 * value from capacity. In each existing table three UPDATEs run: a null packed becomes false when
 * capacity is null or zero; a null packed becomes true otherwise; and packed true becomes false
 * when capacity is null or zero. Each statement is a template, and its ${tableName} and
 * ${productInfo} placeholders are filled before it runs.
 */
package resto.db.upgrade.script.v4_4;

import static org.apache.commons.lang3.StringUtils.replaceEachRepeatedly;
import static resto.db.DBUtil.isPostgreSQL;
import static resto.db.DBUtil.tableExists;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;

public class FixEgaisProductInfoPackedXmlUpgrade extends UpgradeScript {

    private static final String[] TABLES = {
            "EgaisBalanceDocumentItem",
            "EgaisShopIncomingItem",
            "EgaisShopTransferItem",
            "EgaisShopWriteoffItem",
    };

    @Override
    public void runUpgradeScript() throws Exception {
        // On PostgreSQL the column is passed to REPLACE as it is; otherwise it is cast to
        // varchar(max) first. Only the REPLACE argument uses this expression, while the LIKE
        // filters read productInfo directly.
        String productInfo = isPostgreSQL(getConnection()) ? "productInfo" : "CAST(productInfo AS varchar(max))";
        // исправляем пустые ноды
        for (String tableName : TABLES) {
            // Tables missing from this database are skipped.
            if (!tableExists(getConnection(), tableName)) {
                continue;
            }
            // <packed null="1"></packed> --> <packed>false</packed>
            String source = "UPDATE ${tableName}                                                                                     \n" +
                            "   SET productInfo = REPLACE(${productInfo}, '<packed null=\"1\"></packed>', '<packed>false</packed>')  \n" +
                            " WHERE productInfo LIKE '%<packed null=\"1\"></packed>%'                                                \n" +
                            "   AND (productInfo LIKE '%<capacity null=\"1\"></capacity>%'                                           \n" +
                            "     OR productInfo LIKE '%<capacity>0.000%</capacity>%'                                                \n" +
                            "     OR productInfo LIKE '%<capacity>0E-9</capacity>%')                                                 \n" +
                            ";";
            // Zero capacity is matched as text. The pattern '0.000%' catches values such as 0.000
            // or 0.0000, and '0E-9' catches zero in exponent form. A capacity of 0.500 matches
            // neither, so that row's null packed becomes true in the next statement.
            executeUpdate(replaceEachRepeatedly(source, new String[] {"${tableName}", "${productInfo}"}, new String[] {tableName, productInfo}));

            // <packed null="1"></packed> --> <packed>true</packed>
            source = "UPDATE ${tableName}                                                                                     \n" +
                     "   SET productInfo = REPLACE(${productInfo}, '<packed null=\"1\"></packed>', '<packed>true</packed>')   \n" +
                     " WHERE productInfo LIKE '%<packed null=\"1\"></packed>%'                                                \n" +
                     "   AND productInfo NOT LIKE '%<capacity null=\"1\"></capacity>%'                                        \n" +
                     "   AND productInfo NOT LIKE '%<capacity>0.000%</capacity>%'                                             \n" +
                     "   AND productInfo NOT LIKE '%<capacity>0E-9</capacity>%'                                               \n" +
                     ";";
            // These conditions are the exact negation of the first statement's. After both run, no
            // row keeps the null packed form.
            executeUpdate(replaceEachRepeatedly(source, new String[] {"${tableName}", "${productInfo}"}, new String[] {tableName, productInfo}));

            // <packed>true</packed> --> <packed>false</packed>, если <capacity> пустой или нулевой
            source = "UPDATE ${tableName}                                                                                     \n" +
                     "   SET productInfo = REPLACE(${productInfo},  '<packed>true</packed>', '<packed>false</packed>')        \n" +
                     " WHERE productInfo LIKE '%<packed>true</packed>%'                                                       \n" +
                     "   AND (productInfo LIKE '%<capacity null=\"1\"></capacity>%'                                           \n" +
                     "     OR productInfo LIKE '%<capacity>0.000%</capacity>%'                                                \n" +
                     "     OR productInfo LIKE '%<capacity>0E-9</capacity>%')                                                 \n" +
                     ";";
            // Rows that already hold packed true with empty or zero capacity are corrected too.
            // Together the three statements leave packed false wherever capacity is null or zero.
            executeUpdate(replaceEachRepeatedly(source, new String[] {"${tableName}", "${productInfo}"}, new String[] {tableName, productInfo}));
        }
    }

    /**
     * getId returns a fixed string, so that id rather than the base class's identifies this
     * script.
     */
    @NotNull
    @Override
    public String getId() {
        return "FixEgaisProductInfoPackedXmlUpgrade2";
    }

}
