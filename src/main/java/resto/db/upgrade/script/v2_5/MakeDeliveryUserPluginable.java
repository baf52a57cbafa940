/*
 * Sets pluginUser to true on the predefined delivery User, creating the property if absent, and
 * saves it. If that user is not found, nothing happens.
 */
package resto.db.upgrade.script.v2_5;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/** Помечает предопределённого пользователя доставки как пользователя плагина. */
public class MakeDeliveryUserPluginable extends UpgradeScript {

	@Override
	public void runUpgradeScript() throws Exception {
		XMLEntityDao dao = getXmlDao();

		Guid deliveryUserId = PredefinedGuids.USER_DELIVERY.getId();
		XMLEntity deliveryUser = dao.tryLoad("User", deliveryUserId);
		if (deliveryUser != null) {
			deliveryUser.getOrCreateProperty("pluginUser").setBooleanValue(true);
			dao.update(deliveryUser);
		}
	}
}
