/*
 * Upgrade step that creates the IndependentPriceList and IndependentPriceListItem tables, or
 * alters them to match, and then fills any null key_empty in IndependentPriceList with a fixed
 * GUID literal.
 */
package resto.db.upgrade.script.v6_3;

import static resto.utils.Pair.create;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.utils.Pair;

public class CreateIndependentPriceListTableUpgrade extends UpgradeScript {


    @Override
    public void runUpgradeScript() throws Exception {

        // Column type names are looked up from the current connection, so the same column lists
        // serve whichever database type DBUtil reports.
        String guidType = DBUtil.getGuidTypeName(getConnection());
        String booleanType = DBUtil.getBooleanTypeName(getConnection());
        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
        String dateTimeType = DBUtil.getDateTimeTypeName(getConnection());

        // Строки прайс-листа
        DBUtil.createOrAlterTable(getConnection(), "IndependentPriceListItem", new Pair[] {
                create("id", guidType + " NOT NULL"),
                create("priceList", guidType + " NOT NULL"),
                create("deleted", booleanType + " NOT NULL"),
                create("nativeProduct", guidType + " NOT NULL"),
                create("containerId", guidType + " NOT NULL"),
                create("costPrice", numericType + " NOT NULL"),
                create("allowablePriceDeviation", numericType + " NOT NULL")
        });

        // Прайс-лист
        DBUtil.createOrAlterTable(getConnection(), "IndependentPriceList", new Pair[] {
                create("id", guidType + " NOT NULL"),
                create("lastModifyNode", guidType + " NULL"),
                create("revision", "int NOT NULL"),
                create("key_empty", guidType + " NULL"),
                create("dateFrom", dateTimeType + " NOT NULL"),
                create("dateTo", dateTimeType + " NOT NULL"),
                create("dateCreated", dateTimeType + " NULL"),
                create("userCreated", guidType + " NULL"),
                create("dateModified", dateTimeType + " NULL"),
                create("userModified", guidType + " NULL")
        });

        // key_empty is declared NULL, so rows may lack a value. This update sets the literal only
        // where the value is still null, so a repeat run leaves already filled rows unchanged.
        executeUpdate("UPDATE IndependentPriceList                                \n" +
                "   SET key_empty = '00000000-0000-0000-0000-000000000000'  \n" +
                " WHERE key_empty IS NULL                                   \n");
    }
}
