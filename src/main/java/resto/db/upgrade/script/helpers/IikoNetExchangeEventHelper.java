/*
 * Resets the rows with dtype 'INNEE' to lastExportedRevision 0 and to the fixed date 2000-01-01.
 * It does nothing when the table is absent.
 */
package resto.db.upgrade.script.helpers;

import java.sql.Connection;

import resto.db.DBUtil;

public class IikoNetExchangeEventHelper {

    public static void resetNomenclatureExchangeEvent(Connection connection) {
        // Returns early so the update never runs against a database without this table.
        if (!DBUtil.tableExists(connection, "IikoNetExchangeEvent")) {
            return;
        }

        DBUtil.execute(connection,
                "UPDATE IikoNetExchangeEvent                           \n" +
                        "SET lastExportedRevision = 0,                         \n" +
                        "    lastExchangeDate = cast('2000-01-01' as date)     \n" +
                        "WHERE dtype IN ('INNEE')"
        );
    }
}
