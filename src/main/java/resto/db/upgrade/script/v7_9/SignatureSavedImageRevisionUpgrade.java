/*
 * Raises every SavedImage row still at revision 0 to the DBVersion revision plus one and clears
 * its lastModifyNode; rows at any other revision keep it. Example: DBVersion revision 41 sets them
 * to 42.
 */
package resto.db.upgrade.script.v7_9;

import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class SignatureSavedImageRevisionUpgrade extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception {
        new QueryBuilder(
            "UPDATE SavedImage                                       " + "\n" +
            "   SET revision = (SELECT revision + 1 FROM DBVersion)  " + "\n" +
            "     , lastModifyNode = NULL                            " + "\n" +
            " WHERE revision = 0;                                    " + "\n"
        ).executeUpdate(getConnection());
    }
}
