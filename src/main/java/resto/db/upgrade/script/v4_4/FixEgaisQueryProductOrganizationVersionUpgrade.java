/*
 * Rewrites the stored query version codes '1' and '2' to 'V1' and 'V2' in the EgaisQueryProduct
 * and EgaisQueryOrganization tables, and handles each table only if it exists. For the
 * organization table it also adds the queryOrganizationType column when the column is absent,
 * fills every row without a value with QUERY_CLIENT, and then redeclares the column. Other version
 * values are left as they are, and a second run finds nothing left to change.
 */
package resto.db.upgrade.script.v4_4;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class FixEgaisQueryProductOrganizationVersionUpgrade extends UpgradeScript {
    private static final String CHANGE_ID = "FixEgaisQueryProductOrganizationVersionUpgrade1";

    @Override
    public void runUpgradeScript() throws Exception {
        // table is already exists and 'versionQuery' column contains invalid values
        if (DBUtil.tableExists(getConnection(), "EgaisQueryProduct")) {
            executeUpdate("UPDATE EgaisQueryProduct " +
                    "SET versionQuery = 'V1' " +
                    "WHERE versionQuery = '1';");

            executeUpdate("UPDATE EgaisQueryProduct " +
                    "SET versionQuery = 'V2' " +
                    "WHERE versionQuery = '2';");
        }

        if (DBUtil.tableExists(getConnection(), "EgaisQueryOrganization")) {
            executeUpdate("UPDATE EgaisQueryOrganization " +
                    "SET versionQuery = 'V1' " +
                    "WHERE versionQuery = '1';");

            executeUpdate("UPDATE EgaisQueryOrganization " +
                    "SET versionQuery = 'V2' " +
                    "WHERE versionQuery = '2';");

            // The column check makes the add-and-fill step run once; where the column already
            // exists, the existing type values are kept.
            if (!DBUtil.columnExists(getConnection(), "EgaisQueryOrganization", "queryOrganizationType")) {
                DBUtil.createColumn(getConnection(),
                        "EgaisQueryOrganization",
                        "queryOrganizationType",
                        DBUtil.getCharTypeName(getConnection(), 20),
                        true);

                executeUpdate("UPDATE EgaisQueryOrganization " +
                        "SET queryOrganizationType = 'QUERY_CLIENT'   \n" +
                        " WHERE queryOrganizationType IS NULL;                                      \n" +
                        "");

                // The column is redeclared only after the UPDATE above has given every row a
                // value, so existing rows already hold QUERY_CLIENT when the definition is
                // applied.
                DBUtil.alterColumnIfExists(getConnection(),
                        "EgaisQueryOrganization",
                        "queryOrganizationType",
                        DBUtil.getCharTypeName(getConnection(), 20),
                        true);
            }
        }
    }

    @Override
    public @NotNull String getId() {
        return CHANGE_ID;
    }
}
