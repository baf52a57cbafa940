/*
 * When UtmDocumentStatus exists, makes type and status nullable text columns of 4 and 20
 * characters and turns numeric codes into names. It then adds a presence column, filling null or
 * empty rows with PRESENT.
 */
package resto.db.upgrade.script.v4_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавляет поле "статус присутствия".
 */
public class AddUtmDocumentStatusPresenceUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        if (! DBUtil.tableExists(getConnection(), "UtmDocumentStatus")) return;

        // The columns must be text before names are written. The longest, ERROR_TO_DELETE, has 15
        // characters and fits in 20; OUT fits in 4.
        DBUtil.createOrAlterColumn(getConnection(), "UtmDocumentStatus", "type", DBUtil.getCharTypeName(getConnection(), 4), true);
        DBUtil.createOrAlterColumn(getConnection(), "UtmDocumentStatus", "status", DBUtil.getCharTypeName(getConnection(), 20), true);

        // Converts numeric codes to names. In a row matched by only one column the other keeps
        // its value, for example type '0' with status 'X' keeps status 'X'.
        executeUpdate(
            "UPDATE UtmDocumentStatus                    \n" +
            "   SET type = CASE type                     \n" +
            "           WHEN '0' THEN 'IN'               \n" +
            "           WHEN '1' THEN 'OUT'              \n" +
            "           ELSE type                        \n" +
            "       END                                  \n" +
            "     , status = CASE status                 \n" +
            "           WHEN '0' THEN 'PROCESSED'        \n" +
            "           WHEN '1' THEN 'ERROR'            \n" +
            "           WHEN '2' THEN 'ERROR_TO_DELETE'  \n" +
            "           ELSE status                      \n" +
            "       END                                  \n" +
            " WHERE type IN ('0', '1')                   \n" +
            "    OR status IN ('0', '1', '2')            \n" +
            ";"
        );

        // по умолчанию PRESENT
        DBUtil.createOrAlterColumn(getConnection(), "UtmDocumentStatus", "presence", DBUtil.getCharTypeName(getConnection(), 10), true);
        // An empty string counts as missing just like null; any other existing value is kept.
        executeUpdate(
            "UPDATE UtmDocumentStatus                  \n" +
            "   SET presence = 'PRESENT'               \n" +
            " WHERE presence IS NULL OR presence = ''  \n" +
            ";"
        );
    }
}
