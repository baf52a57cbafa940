/*
 * Adds a replicatable element set to true to the XML in Announcement.properties for rows that lack
 * one, by inserting it before the closing r tag. The SQL text is chosen by database type.
 */
package resto.db.upgrade.script.v4_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AnnouncementAddReplicatablePropertyUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        // TYPE holds the table name. Without that table there is nothing to change.
        if (!DBUtil.tableExists(getConnection(), TYPE)) {
            return;
        }

        if (DBUtil.isPostgreSQL(getConnection())) {
            // Example: <r><a>1</a></r> becomes <r><a>1</a><replicatable>true</replicatable></r>.
            // Every </r> in the text is replaced, not only the last one. The NOT LIKE filter keeps
            // a second run from adding the element twice.
            executeUpdate(
                "UPDATE Announcement SET properties =            \n" +
                "    REPLACE(                                    \n" +
                "        properties,                             \n" +
                "        '</r>',                                 \n" +
                "        '<replicatable>true</replicatable></r>' \n" +
                "    )                                           \n" +
                "WHERE properties not like '%<replicatable>%';\n"
            );
        } else {
            // For the non-PostgreSQL path, properties is cast to NVARCHAR(MAX) for REPLACE and
            // cast back to NTEXT, because SQL Server's REPLACE does not accept NTEXT.
            executeUpdate(
                "UPDATE Announcement SET properties =                \n" +
                "    CAST(                                           \n" +
                "        REPLACE(                                    \n" +
                "            CAST(properties as NVARCHAR(MAX)),      \n" +
                "            '</r>',                                 \n" +
                "            '<replicatable>true</replicatable></r>' \n" +
                "        )                                           \n" +
                "        AS NTEXT                                    \n" +
                "    )                                               \n" +
                "WHERE properties not like '%<replicatable>%';\n"
            );
        }
    }

    public static final String TYPE = "Announcement";
    public static final String COLUMN = "properties";
}
