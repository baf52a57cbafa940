/*
 * Migrates the CafeSetup singleton from the boolean dishesSelectionByLongClick to the string
 * property dishesSelectionMode. It does nothing when no CafeSetup exists or the new property is
 * already present, so a second run changes nothing.
 */
package resto.db.upgrade.script.v8_7;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddDishesSelectionModeUpgrade extends UpgradeScript 
{

	@Override
	public void runUpgradeScript() throws Exception 
	{
		XMLEntityDao dao = getXmlDao();
		XMLEntity cafeSetup = dao.tryLoadSingleton("CafeSetup");
		if (cafeSetup == null) 
		{
			return;
		}
		
		if (cafeSetup.hasProperty("dishesSelectionMode")) 
		{
			return;
		}
		
		String dishesSelectionModeValue = "SHORT_CLICK_WITH_POPUP";
		if (cafeSetup.hasProperty("dishesSelectionByLongClick")) 
		{
			boolean dishesSelectionByLongClick = cafeSetup.getProperty("dishesSelectionByLongClick").getBooleanValue();
			if (dishesSelectionByLongClick) 
			{
				dishesSelectionModeValue = "LONG_CLICK_WITH_POPUP";
			}
			// The old flag is deleted whether it was true or false; when it is absent, the mode
			// stays SHORT_CLICK_WITH_POPUP.
			cafeSetup.deleteProperty("dishesSelectionByLongClick");
		}
		
		cafeSetup.createProperty("dishesSelectionMode").setStringValue(dishesSelectionModeValue);
		dao.update(cafeSetup);
	}
	
}
