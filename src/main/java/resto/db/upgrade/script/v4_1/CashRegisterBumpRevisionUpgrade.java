/*
 * On replicating servers, sets the revision of every entity row of type CashRegister, then of type
 * Group, to one shared modification revision and logs how many rows of each type changed.
 */
package resto.db.upgrade.script.v4_1;

import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

/**
 * Увеличивает ревизию всех CashRegister и Group, чтобы они заново реплицировались.
 **/
public class CashRegisterBumpRevisionUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            // This is fetched once so that both updates write the same revision value.
            final int revisionForModifications = getRevisionForModifications();
            // The type is a bound parameter, so the same SQL text serves both updates. A logged
            // count of zero means no rows of that type exist.
            int updatedRows =
                    new QueryBuilder(
                            "UPDATE entity      \n" +
                            "   SET revision = ?\n" +
                            " WHERE type = ?    \n",
                            revisionForModifications, "CashRegister"
                    ).executeUpdate(getConnection());
            LOG.info(String.format("Revision was increased to %d for %d CashRegisters", revisionForModifications, updatedRows));

            updatedRows =
                    new QueryBuilder(
                            "UPDATE entity      \n" +
                            "   SET revision = ?\n" +
                            " WHERE type = ?    \n",
                            revisionForModifications, "Group"
                    ).executeUpdate(getConnection());
            LOG.info(String.format("Revision was increased to %d for %d Groups", revisionForModifications, updatedRows));
        }
    }
}
