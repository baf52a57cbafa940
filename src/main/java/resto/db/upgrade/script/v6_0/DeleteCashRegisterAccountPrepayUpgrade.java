/*
 * Removes the accountPrepay property from every CashRegister entity. Only registers that actually
 * had it are updated, so the others are not rewritten.
 */
package resto.db.upgrade.script.v6_0;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/*
 * Удаляется из CashRegister поле accountPrepay.
 */

public class DeleteCashRegisterAccountPrepayUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> cashRegisters = dao.loadAll("CashRegister");

        for (XMLEntity cashRegister : cashRegisters) {
            if (cashRegister.tryDeleteProperty("accountPrepay")) {
                dao.update(cashRegister);
            }
        }
    }
}
