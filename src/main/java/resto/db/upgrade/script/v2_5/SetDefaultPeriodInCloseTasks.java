/*
 * Sets period to 0 on ScheduledTaskEntity rows of four task types whose period is null, through
 * one DBUtil.fillColumn call.
 */
package resto.db.upgrade.script.v2_5;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class SetDefaultPeriodInCloseTasks extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // The arguments name the column, its SQL type int and a boolean flag that DBUtil
        // interprets. The update only touches rows whose period is null, so periods that are
        // already set survive a rerun, and rows with any other dtype keep their null.
        DBUtil.fillColumn(getConnection(), "ScheduledTaskEntity", "period", "int", true,
            new QueryBuilder("UPDATE ScheduledTaskEntity                          \n"
                + "   SET period = 0                                   \n"
                + " WHERE period IS NULL                               \n"
                + "   AND dtype IN ('DepartmentPeriodClose'            \n"
                + "               , 'ReprocessDocumentsTask'           \n"
                + "               , 'ReprocessIncomingServicesTask'    \n"
                + "               , 'TaxCategoryVatPercentUpdateTask'  \n"
                + "               )                                    \n"
                + ";                                                   \n")
        );

    }
}
