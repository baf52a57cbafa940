/*
 * Ensures EgaisOrganizationEntity has a boolean deleted column filled with false. The
 * dialect-specific type name and false literal come from DBUtil and are handed to fillColumn.
 */
package resto.db.upgrade.script.v4_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Заливает поле deleted "Учреждения из справочника ЕГАИС".
 */
public class AddEgaisOrganizationEntryDeletedUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final String boolType = DBUtil.getBooleanTypeName(getConnection());
        // This is the dialect's textual literal for false, used as the fill value.
        final String boolVal = DBUtil.getBooleanValue(getConnection(), false);
        DBUtil.fillColumn(getConnection(), "EgaisOrganizationEntity", "deleted", boolType, false, boolVal);
    }

}
