/*
 * Runs the nomenclature exchange-event reset from IikoNetExchangeEventHelper again, as a separate
 * upgrade step, on the script's own connection.
 */
package resto.db.upgrade.script.v4_3;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.script.helpers.IikoNetExchangeEventHelper;

/**
 * Повторный прогон обновления сброса IikoNetExchangeEvent для номенклатуры.
 *
 */
public class ResetNomenclatureExchangeEventUpgrade43 extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        IikoNetExchangeEventHelper.resetNomenclatureExchangeEvent(getConnection());
    }

    @NotNull
    @Override
    public String getId() {
        // Appending "Rerun" makes this script's id differ from the one super.getId() returns.
        return super.getId() + "Rerun";
    }
}
