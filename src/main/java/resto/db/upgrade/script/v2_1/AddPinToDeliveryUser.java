/*
 * Loads the predefined delivery user. If its pin property is absent or blank, it sets the pin to
 * the PIN constant and saves the user. A user that already has a non-blank pin is returned from
 * early and never saved.
 */
package resto.db.upgrade.script.v2_1;

import org.springframework.util.StringUtils;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Добавляет ПИН в системного пользователя для центральной доставки, если он не задан.
 */
public class AddPinToDeliveryUser extends UpgradeScript {

    /**
     * CreateDeliveryUser writes this same constant, so new users and users upgraded here end up
     * with one PIN.
     */
    static final String PIN = "12344321";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        XMLEntity deliveryUser = dao.load("User", PredefinedGuids.USER_DELIVERY.getId());
        if (deliveryUser.hasProperty("pin") && StringUtils.hasText(deliveryUser.getProperty("pin").getStringValue()))
            return;
        else {
            // A missing property is created, and a present but blank one is overwritten; for
            // example, a pin of only spaces is replaced.
            if (!deliveryUser.hasProperty("pin"))
                deliveryUser.createProperty("pin").setStringValue(PIN);
            else
                deliveryUser.getProperty("pin").setStringValue(PIN);
        }

        dao.saveOrUpdate(deliveryUser);
    }

}
