/*
 * Sets revenueAmountTypeFrom to true on IncentiveProgram entities whose revenue calculation type
 * is ALL or MONTH, or which pay revenue once. Each matching program is saved.
 */
package resto.db.upgrade.script.v7_6;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class IncentiveProgramRevenueAmountTypeFromUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        List<XMLEntity> incentivePrograms = getXmlDao().loadAll("IncentiveProgram");
        for (XMLEntity program : incentivePrograms) {
            String revenueCalculationType = program.tryGetPropertyValue("revenueCalculationType", value -> value.getStringValue());
            Boolean revenuePayOnce = program.tryGetPropertyValue("revenuePayOnce", value -> value.getBooleanValue());
            // A program is skipped only when its type is neither ALL nor MONTH and revenuePayOnce
            // is null or false. For example, a null type with revenuePayOnce true is still
            // updated.
            if (!"ALL".equals(revenueCalculationType) && !"MONTH".equals(revenueCalculationType) && (revenuePayOnce == null || !revenuePayOnce)) {
                continue;
            }

            XMLValue revenueAmountTypeFrom = program.getOrCreateProperty("revenueAmountTypeFrom");
            revenueAmountTypeFrom.setBooleanValue(true);

            getXmlDao().update(program);
        }

        // IncentiveProgram is marked for forced replication after the loop, even when no program
        // was changed.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("IncentiveProgram");
        }
    }

}
