/*
 * Moves the settings columns of Announcement into one ntext properties column that holds an XML
 * fragment, then drops the old columns. For each row, the UPDATE builds an r element through FOR
 * XML PATH. Its children are priority, the three visibility flags written as true/false text, and
 * the i elements taken from the departments, roles and users XML columns. Nothing runs when the
 * table is missing.
 */
package resto.db.upgrade.script.v3_8;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * затаскиваем поля из Announcement в новое поле properties
 */
public class ExtractAnnouncementPropertiesUpgrade extends UpgradeScript {
    /**
     * These columns are dropped only after the UPDATE has copied their values into properties.
     */
    private static final String[] COLUMNS_TO_DELETE = new String[]{
            "priority",
            "visibleInFront",
            "visibleInOffice",
            "dateVisible",
            "departments",
            "roles",
            "users"
    };

    /**
     * Order matters: the column is created, filled from the old columns, and only then are those
     * columns dropped, since dropping them first would lose the data. CASE maps 1 to 'true', 0 to
     * 'false' and anything else, NULL included, to NULL, which FOR XML PATH leaves out. Example:
     * priority 5, visibleInFront 1 and every other column NULL gives
     * <r><priority>5</priority><visibleInFront>true</visibleInFront></r>.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "Announcement")) {
            return;
        }

        // создаем поле properties
        DBUtil.createColumnIfNotExists(getConnection(), "Announcement", "properties", "ntext");

        // переносим существующие значения, для xml-полей забираем i-шки
        executeUpdate("" +
                "UPDATE Announcement SET properties = (                                                              \n" +
                "    SELECT                                                                                          \n" +
                "        priority,                                                                                   \n" +
                "        CASE visibleInFront WHEN 1 THEN 'true' WHEN 0 THEN 'false' ELSE NULL END visibleInFront,    \n" +
                "        CASE visibleInOffice WHEN 1 THEN 'true' WHEN 0 THEN 'false' ELSE NULL END visibleInOffice,  \n" +
                "        CASE dateVisible WHEN 1 THEN 'true' WHEN 0 THEN 'false' ELSE NULL END dateVisible,          \n" +
                "        CAST(departments AS XML).query('(/r/i)') AS departments,                                    \n" +
                "        CAST(roles AS XML).query('(/r/i)') AS roles,                                                \n" +
                "        CAST(users AS XML).query('(/r/i)') AS users                                                 \n" +
                "    FROM Announcement src                                                                           \n" +
                "    WHERE Announcement.id = src.id                                                                  \n" +
                "    FOR XML PATH ('r')                                                                              \n" +
                ");\n");

        // удаляем поля
        for (String column : COLUMNS_TO_DELETE) {
            // dropColumnIfExists skips any column already absent, so missing columns do not stop
            // the loop.
            DBUtil.dropColumnIfExists(getConnection(), "Announcement", column);
        }
    }
}
