/*
 * Registers CurrencyEntity and CurrencyRate through the inherited addForcedReplicationClass, one
 * call per class name.
 */
package resto.db.upgrade.script.v5_0;

import resto.db.upgrade.UpgradeScript;

public class AddForcedReplicationForCurrencyAndCurrencyRateUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        addForcedReplicationClass("CurrencyEntity");
        addForcedReplicationClass("CurrencyRate");
    }
}
