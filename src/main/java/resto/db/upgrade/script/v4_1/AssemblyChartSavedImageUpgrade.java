/*
 * On chain servers, stamps each SavedImage used as an AssemblyChart picture with the revision
 * reserved for modifications, then logs that revision and the number of images changed. The update
 * runs only when both tables and their revision and picture columns exist, so on other schemas the
 * script does nothing.
 */
package resto.db.upgrade.script.v4_1;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

/**
 * Скрипт для инкрементации ревизии картинок, на которые ссылаются техкарты.
 */
public class AssemblyChartSavedImageUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        if (isChain()) {
            // These checks guard the UPDATE, which would fail on a database lacking either table
            // or column.
            final boolean savedImageSchemaOk = DBUtil.tableExists(getConnection(), "SavedImage") &&
                    DBUtil.columnExists(getConnection(), "SavedImage", "revision");
            final boolean assemblyChartSchemaOk = DBUtil.tableExists(getConnection(), "AssemblyChart") &&
                    DBUtil.columnExists(getConnection(), "AssemblyChart", "picture");
            if (savedImageSchemaOk && assemblyChartSchemaOk) {
                int revisionForModifications = getRevisionForModifications();
                // Every referenced image gets the same revision value. An image used by several
                // charts is updated once, so updatedRows counts SavedImage rows, not charts.
                int updatedRows =
                        new QueryBuilder(
                                "UPDATE SavedImage               \n" +
                                "   SET revision = ?             \n" +
                                " WHERE id IN                    \n" +
                                "    (SELECT DISTINCT picture    \n" +
                                "       FROM AssemblyChart)      \n",
                                revisionForModifications
                        ).executeUpdate(getConnection());
                LOG.info(String.format("Revision was increased to %d for AssemblyChart's SavedImages. Updated: %d SavedImages.",
                        revisionForModifications, updatedRows));
            }
        }
    }
}
