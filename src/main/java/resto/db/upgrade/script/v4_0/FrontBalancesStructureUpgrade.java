/*
 * Restructures the FrontBalances singleton. The map stored under balance moves to a new
 * commonBalance property, balance is removed, and a null balancesByGroups property is added before
 * the entity is saved.
 */
package resto.db.upgrade.script.v4_0;

import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class FrontBalancesStructureUpgrade extends UpgradeScript {

    private static final String FRONT_BALANCES_CLASS_NAME = "FrontBalances";

    private static final String BALANCE_TAG_NAME = "balance";
    private static final String COMMON_BALANCE_TAG_NAME = "commonBalance";
    private static final String BALANCES_BY_GROUPS_TAG_NAME = "balancesByGroups";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        // Nothing changes when either the singleton or its balance property is missing.
        XMLEntity frontBalances = dao.tryLoadSingleton(FRONT_BALANCES_CLASS_NAME);
        if (frontBalances == null) {
            return;
        }

        XMLValue balance = frontBalances.tryGetProperty(BALANCE_TAG_NAME);
        if (balance == null) {
            return;
        }

        // The map is read before balance is deleted, because it is the content being carried over
        // to commonBalance.
        Map<XMLValue, XMLValue> commonBalanceItems = balance.getMapValue();

        XMLValue commonBalance = frontBalances.tryCreateProperty(COMMON_BALANCE_TAG_NAME);
        commonBalance.setMapValue(commonBalanceItems);

        frontBalances.tryDeleteProperty(BALANCE_TAG_NAME);
        XMLValue balancesByGroups = frontBalances.tryCreateProperty(BALANCES_BY_GROUPS_TAG_NAME);
        balancesByGroups.makeNull();

        dao.update(frontBalances);
    }
}
