package resto.db.upgrade.script.v6_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/*
 * Добавление признака isAutomatic в сущность IncomingService, указывающий создана сервис автоматически,
 * или нет.
 * Добавление признака editable в сущность IncomingService, указывающий разрешено ли редактирование
 * поставляемой услуги (для создания платежа).
 */

public class AddIsAutomaticIncomingServiceUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final String booleanTypeName = DBUtil.getBooleanTypeName(getConnection());
        final String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);
        final String booleanTrue = DBUtil.getBooleanValue(getConnection(), true);

        DBUtil.fillColumn(getConnection(), "IncomingService", "isAutomatic", booleanTypeName,
                false, booleanFalse);
        DBUtil.fillColumn(getConnection(), "IncomingService", "editable", booleanTypeName,
                false, booleanTrue);
    }
}
