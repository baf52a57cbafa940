/*
 * Fills the department of UserActionEvent rows that have none with the current RMS department id.
 * The table check comes first, then the id lookup, then one parameterised UPDATE whose affected
 * row count is logged.
 */
package resto.db.upgrade.script.v2_5;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

public class UpdateSessionDepartmentField extends UpgradeScript {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The single ? is bound to the Guid passed to QueryBuilder, and only rows with a null
     * department are overwritten.
     */
    private static final String UPDATE_DEP = "update UserActionEvent\n"
                                           + "  set department = ?\n"
                                           + "  where department is null";

    @Override
    public void runUpgradeScript() throws Exception {

        if (!DBUtil.tableExists(getConnection(),"UserActionEvent")){
            LOG.warn.format("Could not find UserActionEvent table");
            return;
        }

        Guid id = getCurrentRmsDepartmentId();

        // When no current department id is found, no rows change and no count is logged.
        if (id != null) {

            int count = new QueryBuilder(UPDATE_DEP, id).executeUpdate(getConnection());

            LOG.info(String.format("Updated %s items in UserActionEvent table.", count));

        }


    }

}
