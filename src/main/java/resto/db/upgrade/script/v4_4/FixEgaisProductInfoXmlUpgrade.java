/*
 * Strips spaces just inside the alcVolume and capacity elements of the productInfo XML in the two
 * EGAIS invoice item tables. For each existing table and each field, it removes spaces after the
 * opening tag and then spaces before the closing tag. Each UPDATE repeats until it changes no
 * rows.
 */
package resto.db.upgrade.script.v4_4;

import static resto.db.DBUtil.isPostgreSQL;
import static resto.db.DBUtil.tableExists;

import resto.db.upgrade.UpgradeScript;

public class FixEgaisProductInfoXmlUpgrade extends UpgradeScript {

    private static final String[] TABLES = {
            "EgaisIncomingInvoiceItem",
            "EgaisOutgoingInvoiceItem",
    };

    private static final String[] FIELDS = {
            "alcVolume",
            "capacity",
    };

    @Override
    public void runUpgradeScript() throws Exception {
        for (String tableName : TABLES) {
            if (!tableExists(getConnection(), tableName)) {
                continue;
            }

            // Each field is processed separately, so every element gets its own pair of loops.
            for (String fieldName : FIELDS) {
                if (isPostgreSQL(getConnection())) {
                    int count;
                    // REPLACE does not rescan its own output, so a pass removes one space per
                    // occurrence and the loop repeats until no row matches. For example,
                    // '<capacity>   0.5' needs three passes.
                    do {
                        // In the format string, %1$s is the table, %2$s is the field and %% is a
                        // literal percent sign, so for capacity the filter reads LIKE '%<capacity>
                        // %'.
                        count = executeUpdate(String.format("UPDATE %1$s                                                     \n" +
                                                            "   SET productInfo = REPLACE(productInfo, '<%2$s> ', '<%2$s>')  \n" +
                                                            " WHERE productInfo LIKE '%%<%2$s> %%';                          \n",
                                tableName, fieldName));
                    } while (count > 0);
                    // The closing-tag loop works the same way, so '0.5  </capacity>' needs two
                    // passes.
                    do {
                        count = executeUpdate(String.format("UPDATE %1$s                                                       \n" +
                                                            "   SET productInfo = REPLACE(productInfo, ' </%2$s>', '</%2$s>')  \n" +
                                                            " WHERE productInfo LIKE '%% </%2$s>%%';                          \n",
                                tableName, fieldName));
                    } while (count > 0);
                }
                else {
                    // This branch casts productInfo to nvarchar(max) before REPLACE; the
                    // statements are otherwise the same as the PostgreSQL ones.
                    int count;
                    do {
                        count = executeUpdate(String.format("UPDATE %1$s                                                                            \n" +
                                                            "   SET productInfo = REPLACE(CAST(productInfo AS nvarchar(max)), '<%2$s> ', '<%2$s>')  \n" +
                                                            " WHERE productInfo LIKE '%%<%2$s> %%';                                                 \n",
                                tableName, fieldName));
                    } while (count > 0);
                    do {
                        count = executeUpdate(String.format("UPDATE %1$s                                                                              \n" +
                                                            "   SET productInfo = REPLACE(CAST(productInfo AS nvarchar(max)), ' </%2$s>', '</%2$s>')  \n" +
                                                            " WHERE productInfo LIKE '%% </%2$s>%%';                                                 \n",
                                tableName, fieldName));
                    } while (count > 0);
                }
            }
        }
    }

}
