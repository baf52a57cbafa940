/*
 * Creates the predefined API import User unless a user with that predefined id already loads. The
 * new user gets the predefined system login name, the admin role as main role, the administrator,
 * employee and system flags, a localized name and the SHA-1 hash of the default API import
 * password. It is saved once every property has been set.
 */
package resto.db.upgrade.script.v4_0;

import java.util.Date;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;
import resto.security.passwords.DefaultPasswords;

public class CreateApiImportUserUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        // если загружается, то в обновлении отпала необходимость
        if (dao.tryLoad("User", PredefinedGuids.USER_API_IMPORT.getId()) != null)
            return;

        // It uses the same predefined id as the tryLoad check, so a second run finds this user and
        // returns early.
        XMLEntity apiUser = XMLEntity.newEntity("User", PredefinedGuids.USER_API_IMPORT.getId());
        // One Date instance is shared, so created and modified are identical.
        Date creationDate = new Date();
        apiUser.createProperty("loginName").setStringValue(PredefinedGuids.USER_API_IMPORT.getSystemName());
        apiUser.createProperty("modified").setDateValue(creationDate);
        apiUser.createProperty("created").setDateValue(creationDate);
        apiUser.createProperty("mainRole").setGuidValue(getAdminRoleId());
        apiUser.createProperty("administrator").setBooleanValue(true);
        apiUser.createProperty("supplier").setBooleanValue(false);
        apiUser.createProperty("employee").setBooleanValue(true);
        apiUser.createProperty("client").setBooleanValue(false);

        apiUser.createProperty("system").setBooleanValue(true);

        // name is a nested value: both resource ids point to the same resource, and customValue
        // holds that resource's text in the current localization.
        XMLValue nameProperty = apiUser.createProperty("name");
        nameProperty.createProperty("defaultResourceId")
            .setStringValue(RestoDbSetupResources.DBSetup_api_user.getResId());
        nameProperty.createProperty("currentResourceId")
            .setStringValue(RestoDbSetupResources.DBSetup_api_user.getResId());
        nameProperty.createProperty("customValue")
            .setStringValue(LocalizationUtil.getMessage(RestoDbSetupResources.DBSetup_api_user));

        // Only the hash from DefaultPasswords is stored, never the plain password.
        apiUser.createProperty("passwordHash").setStringValue(DefaultPasswords.API_IMPORT.getSha1Hash());
        apiUser.createProperty("gender").setStringValue("NOT_SPECIFIED");
        apiUser.createProperty("deviationAction").setStringValue("DISABLE");
        apiUser.createProperty("dontAllowOperationsWithoutCard").setBooleanValue(true);

        apiUser.createProperty("representsStore").setBooleanValue(false);

        // Nothing is written until this single save call.
        dao.save(apiUser);
    }
}
