/*
 * Renames six address columns in the Delivery table to names with an address_ prefix, each only
 * when the old name still exists.
 */
package resto.db.upgrade.script.v2_0.changeDeliveryAndReserveModels;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Переименование столбцов для адресов в таблице доставок.
 */
public class RenameDeliveryAddressColumns extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        processDeliveryColumn("addressAdditionalInfo", "address_additionalInfo");
        processDeliveryColumn("building", "address_building");
        processDeliveryColumn("flat", "address_flat");
        processDeliveryColumn("house", "address_house");
        processDeliveryColumn("region", "address_region");
        processDeliveryColumn("street_id", "address_street_id");
    }

    /**
     * Because the check looks for the old name, a column renamed earlier is skipped, e.g. a second
     * run finds no building column and does nothing for it.
     */
    private void processDeliveryColumn(String oldName, String newName) {
        if (DBUtil.columnExists(getConnection(), "Delivery", oldName)) {
            DBUtil.renameColumn(getConnection(), "Delivery", oldName, newName);
        }
    }
}
