/*
 * Creates the predefined Transport user as a system administrator account with a fixed id, login
 * name, localized display name, password hash and PIN, and saves it as a new entity. If a User
 * with that id already exists, the script logs this and stops, so it can run again without
 * creating a duplicate.
 */
package resto.db.upgrade.script.v5_4;

import java.util.Date;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;
import resto.security.passwords.DefaultPasswords;

/**
 * Добавляет пользователя Transport
 * */
@SuppressWarnings("unused")
public class CreateTransportUserUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        if (dao.tryLoad("User", PredefinedGuids.USER_TRANSPORT.getId()) != null) {
            log().info(String.format("User %s '%s' already exists.", PredefinedGuids.USER_TRANSPORT.getId(), PredefinedGuids.USER_TRANSPORT.getSystemName()));
            return;
        }

        final XMLEntity transportUser = XMLEntity.newEntity("User", PredefinedGuids.USER_TRANSPORT.getId());
        // One Date is used for both created and modified, so the two timestamps match exactly.
        final Date creationDate = new Date();

        transportUser.createProperty("loginName").setStringValue(PredefinedGuids.USER_TRANSPORT.getSystemName());
        transportUser.createProperty("modified").setDateValue(creationDate);
        transportUser.createProperty("created").setDateValue(creationDate);
        // The main role is the admin role id supplied by the base class.
        transportUser.createProperty("mainRole").setGuidValue(getAdminRoleId());
        transportUser.createProperty("administrator").setBooleanValue(true);
        transportUser.createProperty("supplier").setBooleanValue(false);
        transportUser.createProperty("employee").setBooleanValue(true);
        transportUser.createProperty("client").setBooleanValue(false);
        transportUser.createProperty("system").setBooleanValue(true);
        transportUser.createProperty("pluginUser").setBooleanValue(true);

        // The name is a nested value: two resource ids for lookup, plus customValue holding the
        // text resolved for the current localization when the script runs.
        final XMLValue nameProperty = transportUser.createProperty("name");
        nameProperty.createProperty("defaultResourceId").setStringValue(RestoDbSetupResources.DBSetup_user_transport.getResId());
        nameProperty.createProperty("currentResourceId").setStringValue(RestoDbSetupResources.DBSetup_user_transport.getResId());
        nameProperty.createProperty("customValue").setStringValue(LocalizationUtil.getMessage(RestoDbSetupResources.DBSetup_user_transport));

        // The stored value is the SHA-1 hash supplied by DefaultPasswords.TRANSPORT.
        transportUser.createProperty("passwordHash").setStringValue(DefaultPasswords.TRANSPORT.getSha1Hash());
        transportUser.createProperty("gender").setStringValue("NOT_SPECIFIED");
        transportUser.createProperty("deviationAction").setStringValue("DISABLE");
        transportUser.createProperty("dontAllowOperationsWithoutCard").setBooleanValue(true);
        transportUser.createProperty("representsStore").setBooleanValue(false);
        transportUser.createProperty("pin").setStringValue("43821");

        transportUser.createProperty("ediSystem").setGuidValue(PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());

        // save is used instead of update because the entity was built here, not loaded.
        dao.save(transportUser);
    }
}
