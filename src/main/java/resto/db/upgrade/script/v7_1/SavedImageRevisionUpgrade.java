/*
 * Moves every SavedImage row still at revision 0 to the revision assigned to this upgrade's
 * modifications and logs how many rows changed.
 */
package resto.db.upgrade.script.v7_1;

import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

public class SavedImageRevisionUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        int revision = getRevisionForModifications();
        // Rows with a nonzero revision are untouched, so a second run finds nothing left at 0.
        int updateCount = new QueryBuilder(
                "UPDATE SavedImage    \n" +
                "   SET revision = ?  \n" +
                " WHERE revision = 0  \n", revision).executeUpdate(getConnection());
        LOG.info(String.format("Revision was increased to %s for %s SavedImages.", revision, updateCount));
    }
}
