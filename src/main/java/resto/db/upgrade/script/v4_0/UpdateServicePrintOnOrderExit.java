/*
 * Moves the servicePrintOnOrderExit flag of every Group from inside its tableServiceSettings
 * property up to the Group itself. Groups missing either property are skipped and not saved. For
 * the rest, the boolean is copied, the nested property is deleted and the Group is updated, so a
 * second run finds nothing left to move.
 */
package resto.db.upgrade.script.v4_0;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class UpdateServicePrintOnOrderExit extends UpgradeScript {
	private static final String TABLE_SERVICE_SETTINGS = "tableServiceSettings";
	private static final String SERVICE_PRINT_ON_ORDER_EXIT = "servicePrintOnOrderExit";
	
	@Override
	public void runUpgradeScript() throws Exception {
		XMLEntityDao xmlDao = getXmlDao();
		List<XMLEntity> groupList = xmlDao.loadAll("Group");
		for (XMLEntity group : groupList) {
			XMLValue tableServiceSettings = group.tryGetProperty(TABLE_SERVICE_SETTINGS);
			if (tableServiceSettings == null) {
				continue;
			}
			XMLValue servicePrintOnOrderExitValue = tableServiceSettings.tryGetProperty(SERVICE_PRINT_ON_ORDER_EXIT);
			if (servicePrintOnOrderExitValue == null) {
				continue;
			}
			// An existing top-level value is overwritten by the nested one.
			XMLValue servicePrintOnOrderExit = group.getOrCreateProperty(SERVICE_PRINT_ON_ORDER_EXIT);
			servicePrintOnOrderExit.setBooleanValue(servicePrintOnOrderExitValue.getBooleanValue());
			tableServiceSettings.deleteProperty(SERVICE_PRINT_ON_ORDER_EXIT);
			xmlDao.update(group);
		}
	}
}
