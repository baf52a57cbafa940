/*
 * Returns at once on a chain; otherwise it rewrites every PetrolVessel row of the entity table in
 * one update.
 */
package resto.db.upgrade.script.v2_1;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Пометка всех PetrolVessels как не зареплифированных
 */
public class PetrolVesselForceReplicationUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isChain()) {
            return;
        }
        // Each row gets DBVersion's revision plus one and a NULL lastModifyNode; for example, with
        // a revision of 41 every vessel gets 42.
        DBUtil.execute(getConnection(), "UPDATE entity                                           \n" +
                "   SET revision = (SELECT revision + 1 FROM DBVersion)  \n" +
                "     , lastModifyNode = NULL                            \n" +
                " WHERE type = 'PetrolVessel'                            \n");
    }
}
