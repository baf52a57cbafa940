/*
 * Adds a deliveryGeocodeServiceType property with a fixed value to the DeliveryRestrictions
 * entity, but only if that entity exists and does not already have the property.
 */
package resto.db.upgrade.script.v3_7;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Добавляет в настройки ограничений на доставку информацию о том, какой сервис геокодинга использовать. 
 */
public class AddDeliveryRestrictionsGeocodeServiceTypeUpgrade extends UpgradeScript 
{
	@Override
	public void runUpgradeScript() throws Exception 
	{
		XMLEntityDao xmlDao = getXmlDao();
		XMLEntity deliveryRestrictions = xmlDao.tryLoad(Guid.named("DeliveryRestrictions"));
		// No DeliveryRestrictions entity means there is nothing to upgrade.
		if (deliveryRestrictions == null) {
			return;
		}
		// An existing value is kept, so running the script again changes nothing.
		if (deliveryRestrictions.hasProperty("deliveryGeocodeServiceType")) {
			return;
		}
		
		XMLValue newProperty = deliveryRestrictions.createProperty("deliveryGeocodeServiceType");
		newProperty.setConcreteClassName("DeliveryGeocodeServiceType");
		newProperty.setText("YANDEX");
		
		xmlDao.update(deliveryRestrictions);
	}
}
