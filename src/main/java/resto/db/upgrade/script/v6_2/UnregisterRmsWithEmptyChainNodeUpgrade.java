/*
 * Clears the registration flag of the ServerInstance singleton on servers that are neither chain
 * nor replicating RMS. The flag is read from the registered property, or from regitered only when
 * registered is absent. The entity is saved only when the flag found was true, so a flag that is
 * already false causes no write.
 */
package resto.db.upgrade.script.v6_2;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class UnregisterRmsWithEmptyChainNodeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isChain() || isReplicatingRMS()) {
            return;
        }

        XMLEntity serverInstance = getXmlDao().tryLoadSingleton("ServerInstance");
        if (serverInstance == null) {
            return;
        }

        final XMLValue registered = serverInstance.tryGetProperty("registered");
        if (registered != null) {
            final boolean registeredBool = registered.getBooleanValue();
            if (registeredBool) {
                registered.setBooleanValue(false);
                getXmlDao().update(serverInstance);
            }

            // Returning here keeps regitered from being checked once registered exists.
            return;
        }

        final XMLValue oldNameRegitered = serverInstance.tryGetProperty("regitered");
        if (oldNameRegitered != null) {
            final boolean registeredBool = oldNameRegitered.getBooleanValue();
            if (registeredBool) {
                oldNameRegitered.setBooleanValue(false);
                getXmlDao().update(serverInstance);
            }
        }
    }
}
