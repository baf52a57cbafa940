/*
 * Changes egaisWriteoffType in EgaisShopWriteoff to 40-character text through alterColumnIfExists,
 * so nothing happens when the column is absent.
 */
package resto.db.upgrade.script.v4_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Перетипизирует поле egaisWriteoffType, удаляя not null ограничение
 */
public class AlterEgaisShopWriteoffTypeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final String textType = DBUtil.getCharTypeName(getConnection(), 40);
        DBUtil.alterColumnIfExists(getConnection(), "EgaisShopWriteoff", "egaisWriteoffType", textType, false);
    }
}
