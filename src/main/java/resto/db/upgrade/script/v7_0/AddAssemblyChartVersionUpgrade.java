/*
 * When AssemblyChart exists, sets up its versionCompatibility column as a non-null character
 * column of length 10 and fills rows where it is null with V_5_0; without the table nothing
 * happens.
 */
package resto.db.upgrade.script.v7_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

/**
 * Добавление версии для графиков сборки.
 *
 */
@AcceleratedUpgrade(table = "AssemblyChart", dateColumn = "", columnsUpdater = true)
public class AddAssemblyChartVersionUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "AssemblyChart")) {
            return;
        }

        String charType = DBUtil.getCharTypeName(getConnection(), 10);

        // fillWith takes SQL text, so the single quotes make V_5_0 a string literal rather than a
        // column name.
        new ColumnsUpdater(this)
                .updateTable("AssemblyChart")
                .column("versionCompatibility")
                .makeNotNull()
                .setType(charType)
                .fillWith("'V_5_0'")
                .whereColumnIsNull()
                .run();
    }
}
