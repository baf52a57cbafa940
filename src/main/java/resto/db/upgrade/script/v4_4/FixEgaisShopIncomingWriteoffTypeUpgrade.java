/*
 * Repairs garbled type names stored in EgaisShopIncoming.egaisIncomingType and
 * EgaisShopWriteoff.egaisWriteoffType. Each table is changed only when both the table and its
 * column exist. The column is first redeclared as a character type of 40 or 20 characters. Then,
 * for every known type name, rows holding the garbled form produced by corruptValue are set back
 * to the proper name.
 */
package resto.db.upgrade.script.v4_4;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class FixEgaisShopIncomingWriteoffTypeUpgrade extends UpgradeScript {
    /**
     * Rows are matched on the garbled form of each name and never on the plain form, so rows that
     * already hold correct names are not touched.
     */
    private String[] incomingTypes = {"Пересортица", "Излишки", "Продукция, полученная до 01.01.2016"};
    private String[] writeOffTypes = {"Пересортица", "Недостача", "Проверки", "Иные цели", "Реализация"};
    private String[] writeOffTypesAmbiguous = {"Порча","Арест","Потери","Уценка"};

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "EgaisShopIncoming")
                && DBUtil.columnExists(getConnection(), "EgaisShopIncoming", "egaisIncomingType")) {
            String charType40 = DBUtil.getCharTypeName(getConnection(), 40);
            // The column is redeclared before the updates, so the restored names are written into
            // the 40-character type.
            DBUtil.alterColumnIfExists(getConnection(), "EgaisShopIncoming", "egaisIncomingType", charType40, true);
            for (String value : incomingTypes) {
                new QueryBuilder("UPDATE EgaisShopIncoming SET egaisIncomingType = ? WHERE egaisIncomingType = ?;",
                        value, corruptValue(value)).executeUpdate(getConnection());
            }
        }

        if (DBUtil.tableExists(getConnection(), "EgaisShopWriteoff")
                && DBUtil.columnExists(getConnection(), "EgaisShopWriteoff", "egaisWriteoffType")) {
            String charType20 = DBUtil.getCharTypeName(getConnection(), 20);
            DBUtil.alterColumnIfExists(getConnection(), "EgaisShopWriteoff", "egaisWriteoffType", charType20, true);
            for (String value : writeOffTypes) {
                new QueryBuilder("UPDATE EgaisShopWriteoff SET egaisWriteoffType = ? WHERE egaisWriteoffType = ?;",
                        value, corruptValue(value)).executeUpdate(getConnection());
            }
            // This loop runs the same UPDATE as the one above; the two arrays differ only in the
            // names they hold.
            for (String value : writeOffTypesAmbiguous) {
                new QueryBuilder("UPDATE EgaisShopWriteoff SET egaisWriteoffType = ? WHERE egaisWriteoffType = ?;",
                        value, corruptValue(value)).executeUpdate(getConnection());
            }
        }
    }

    /**
     * Rebuilds the garbled form of a name by encoding the text to bytes with the CP1250 charset
     * and reading those bytes back as UTF-8; the result is the value searched for in the WHERE
     * clause. The checked exception is only wrapped and rethrown through RestoException.
     */
    private String corruptValue(String value) {
        try {
            return new String(value.getBytes(Charset.forName("CP1250")), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw RestoException.rethrow(e);
        }
    }
}
