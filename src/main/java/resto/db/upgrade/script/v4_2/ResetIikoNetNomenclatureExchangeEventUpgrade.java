/*
 * Delegates entirely to IikoNetExchangeEventHelper, asking it to reset the nomenclature exchange
 * event through this upgrade's database connection.
 */
package resto.db.upgrade.script.v4_2;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.script.helpers.IikoNetExchangeEventHelper;

public class ResetIikoNetNomenclatureExchangeEventUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        IikoNetExchangeEventHelper.resetNomenclatureExchangeEvent(getConnection());
    }
}
