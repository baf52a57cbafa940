/*
 * Fills the date column of UserEventAttribute, using the date-time type name and current-date
 * function that DBUtil derives from the live connection. The script is registered under the fixed
 * id returned by getId.
 */
package resto.db.upgrade.script.v3_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDateToUserEventAttribute extends UpgradeScript {

    @NotNull
    @Override
    public String getId() {
        return "AddDateToUserEventAttribute";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        final String dateTimeType = DBUtil.getDateTimeTypeName(getConnection());
        final String getDateFun = DBUtil.getGetDateFunction(getConnection());
        // Both the column type and the fill expression come from the same connection, so they
        // match the database dialect that connection points to.
        DBUtil.fillColumn(getConnection(), "UserEventAttribute", "date", dateTimeType, false, getDateFun);
    }
}
