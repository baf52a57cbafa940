/*
 * Adds a not-null 10-character egaisRegister column to EgaisShopWriteoff, with existing rows set
 * to SHOP, and drops aRegId from EgaisShopWriteoffItem. Each step runs only when its table exists.
 */
package resto.db.upgrade.script.v4_5;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавляет поле "регистр списания ЕГАИС", удаляет поле "айди регистра списания"
 */
public class AddEgaisShopWriteoffRegisterUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "EgaisShopWriteoff")) {
            final String textType = DBUtil.getCharTypeName(getConnection(), 10);
            // The column is added as nullable, existing rows are then filled, and only then is it
            // made not null. Adding it as not null before the fill would fail on rows already in
            // the table.
            DBUtil.createOrAlterColumn(getConnection(), "EgaisShopWriteoff", "egaisRegister", textType, true);
            executeUpdate("UPDATE EgaisShopWriteoff SET egaisRegister = 'SHOP' WHERE egaisRegister IS NULL");
            DBUtil.createOrAlterColumn(getConnection(), "EgaisShopWriteoff", "egaisRegister", textType, false);
        }
        if (DBUtil.tableExists(getConnection(), "EgaisShopWriteoffItem")) {
            DBUtil.dropColumnIfExists(getConnection(), "EgaisShopWriteoffItem", "aRegId");
        }
    }

    @NotNull
    @Override
    public String getId() {
        // This fixed id differs from the class name.
        return "AddEgaisShopWriteoffRegisterUpgrade2";
    }
}
