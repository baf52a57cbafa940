package resto.db.upgrade.script.v6_0;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class SetEvotorConnectionStatusToCashRegisterUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        for (XMLEntity entity : getXmlDao().loadAll("CashRegister")) {
            // tryCreateProperty is used without a null check, so it is expected to return the
            // existing or a newly created property.
            XMLValue status = entity.tryCreateProperty("status");
            // Both a null value and an empty string count as "no status".
            if (status.isNull() || status.getText().isEmpty()) {
                // Entities are changed here but never passed to update, so the change depends on
                // how the DAO persists them.
                status.setStringValue("DISCONNECTED");
            }
        }
    }
}
