/*
 * When EgaisProductEntity exists, fills its deleted column with false and adds a nullable decimal
 * minimumRetailPrice column; without the table nothing changes.
 */
package resto.db.upgrade.script.v4_5;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Скрипт для обновления поля "deleted" у товаров справочника.
 */
public class AddEgaisProductEntityDeletedUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        if (DBUtil.tableExists(getConnection(), "EgaisProductEntity")) {

            final String boolType = DBUtil.getBooleanTypeName(getConnection());
            final String boolVal = DBUtil.getBooleanValue(getConnection(), false);
            DBUtil.fillColumn(getConnection(), "EgaisProductEntity", "deleted", boolType, false, boolVal);

            // DBUtil supplies the precision. Since the column is nullable, existing rows are left
            // with no price.
            final String decimalType = DBUtil.getNumericTypeWithPrecision(getConnection());
            DBUtil.createOrAlterColumn(getConnection(), "EgaisProductEntity", "minimumRetailPrice", decimalType, true);
        }
    }

}
