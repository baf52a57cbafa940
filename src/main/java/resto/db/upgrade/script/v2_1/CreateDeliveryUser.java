/*
 * Creates the predefined system user for centralized delivery unless a User with that predefined
 * id already exists. The new entity is filled one property at a time. It gets the admin role, the
 * password hash from DefaultPasswords, and the same PIN constant that AddPinToDeliveryUser writes.
 * It is then saved once.
 */
package resto.db.upgrade.script.v2_1;

import java.util.Date;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.security.passwords.DefaultPasswords;

// UpgradeScript создается для создания системного пользователя для авторизации при централизации
public class CreateDeliveryUser extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        // The early return makes the step repeatable: an existing delivery user is never changed
        // here, even if its settings differ from the ones below.
        if (dao.tryLoad("User", PredefinedGuids.USER_DELIVERY.getId()) != null)
            return;

        XMLEntity deliveryUser = XMLEntity.newEntity("User", PredefinedGuids.USER_DELIVERY.getId());
        // A single Date instance is used, so created and modified hold exactly the same moment.
        Date creationDate = new Date();

        deliveryUser.createProperty("loginName").setStringValue(PredefinedGuids.USER_DELIVERY.getSystemName());
        deliveryUser.createProperty("modified").setDateValue(creationDate);
        deliveryUser.createProperty("created").setDateValue(creationDate);

        deliveryUser.createProperty("mainRole").setGuidValue(getAdminRoleId());

        deliveryUser.createProperty("administrator").setBooleanValue(true);
        deliveryUser.createProperty("supplier").setBooleanValue(false);
        deliveryUser.createProperty("employee").setBooleanValue(true);
        deliveryUser.createProperty("client").setBooleanValue(false);
        deliveryUser.createProperty("system").setBooleanValue(true);

        deliveryUser.createProperty("name").setStringValue("Пользователь для централизованной доставки");
        deliveryUser.createProperty("passwordHash").setStringValue(DefaultPasswords.DELIVERY.getSha1Hash());

        deliveryUser.createProperty("gender").setStringValue("NOT_SPECIFIED");

        deliveryUser.createProperty("deviationAction").setStringValue("DISABLE");
        deliveryUser.createProperty("dontAllowOperationsWithoutCard").setBooleanValue(true);
        deliveryUser.createProperty("representsStore").setBooleanValue(false);
        deliveryUser.createProperty("pin").setStringValue(AddPinToDeliveryUser.PIN);

        // save is used rather than update because the entity was just built with newEntity.
        dao.save(deliveryUser);
    }
}
