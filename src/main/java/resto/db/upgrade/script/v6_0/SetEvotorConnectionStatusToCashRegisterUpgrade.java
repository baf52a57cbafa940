/*
 * Loads every CashRegister and sets its status to DISCONNECTED when the value is null or has empty
 * text, leaving any other status as it is.
 */
package resto.db.upgrade.script.v6_0;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class SetEvotorConnectionStatusToCashRegisterUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        for (XMLEntity entity : getXmlDao().loadAll("CashRegister")) {
            XMLValue status = entity.tryCreateProperty("status");
            // Empty text counts as unset, the same as null.
            if (status.isNull() || status.getText().isEmpty()) {
                // Only registers whose status is set here are written.
                status.setStringValue("DISCONNECTED");
                getXmlDao().update(entity);
            }
        }
    }
}
