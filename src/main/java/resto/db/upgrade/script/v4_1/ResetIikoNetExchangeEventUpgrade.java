/*
 * When the IikoNetExchangeEvent table exists, runs three statements in order: it resets exchange
 * progress for INNEE and ICIEE rows, retypes INCEE rows as PCEE, and deletes IBCEE rows.
 */
package resto.db.upgrade.script.v4_1;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Сбрасывает состояние обмена IikoNetExchangeEvent для типов INNEE и ICIEE, переводит INCEE в PCEE
 * и удаляет события типа IBCEE.
 */
public class ResetIikoNetExchangeEventUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // Returning here makes the script do nothing on databases without the table.
        if (!DBUtil.tableExists(getConnection(), "IikoNetExchangeEvent")) {
            return;
        }
        // lastExportedRevision goes back to 0, and lastExchangeDate and serverId are overwritten
        // with fixed literals that are the same for every matched row.
        executeUpdate(
                "UPDATE IikoNetExchangeEvent                           \n" +
                "SET lastExportedRevision = 0,                         \n" +
                "    lastExchangeDate = cast('2000-01-01' as date),    \n" +
                "    serverId = 'A7167D9E-0FCF-4173-9A8C-FE7C83E1A205' \n" +
                "WHERE dtype IN ('INNEE', 'ICIEE')                     \n"
        );
        // The reset above matched only INNEE and ICIEE, so rows converted here keep their previous
        // progress fields.
        executeUpdate(
                "UPDATE IikoNetExchangeEvent                           \n" +
                "SET dtype = 'PCEE'                                    \n" +
                "WHERE dtype = 'INCEE'                                 \n"
        );
        executeUpdate(
                "DELETE FROM IikoNetExchangeEvent                      \n" +
                "WHERE dtype = 'IBCEE'                                 \n"
        );
    }
}
