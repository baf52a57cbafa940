/*
 * Creates the predefined USER_IIKOMINI system user with the admin role as its main role. If a User
 * with that id already exists, it logs and returns instead. The entity is filled property by
 * property and saved in one call.
 */
package resto.db.upgrade.script.v6_0;

import java.util.Date;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

/** Создание пользователя iikoMini.
 */
public class CreateIikoMiniUserUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        // The lookup is by the User class and the predefined id, and the log message names both
        // the id and the system login name.
        if (dao.tryLoad("User", PredefinedGuids.USER_IIKOMINI.getId()) != null) {
            log().info(String.format("User %s '%s' already exists.", PredefinedGuids.USER_IIKOMINI.getId(), PredefinedGuids.USER_IIKOMINI.getSystemName()));
            return;
        }
        XMLEntity iikoMini = XMLEntity.newEntity("User", PredefinedGuids.USER_IIKOMINI.getId());
        // created and modified share one timestamp.
        Date creationDate = new Date();

        iikoMini.createProperty("loginName").setStringValue(PredefinedGuids.USER_IIKOMINI.getSystemName());
        iikoMini.createProperty("modified").setDateValue(creationDate);
        iikoMini.createProperty("created").setDateValue(creationDate);
        // The main role is the id returned by getAdminRoleId, stored as a plain guid value rather
        // than as a reference.
        iikoMini.createProperty("mainRole").setGuidValue(getAdminRoleId());
        iikoMini.createProperty("administrator").setBooleanValue(true);
        iikoMini.createProperty("supplier").setBooleanValue(false);
        iikoMini.createProperty("employee").setBooleanValue(true);
        iikoMini.createProperty("client").setBooleanValue(false);
        iikoMini.createProperty("system").setBooleanValue(true);
        iikoMini.createProperty("pluginUser").setBooleanValue(false);

        // The name is built by hand as a nested value: default and current resource ids point at
        // the same resource, and customValue holds its message in the current locale.
        XMLValue nameProperty = iikoMini.createProperty("name");

        nameProperty.createProperty("defaultResourceId").setStringValue(RestoDbSetupResources.DBSetup_user_iikomini.getResId());
        nameProperty.createProperty("currentResourceId").setStringValue(RestoDbSetupResources.DBSetup_user_iikomini.getResId());
        nameProperty.createProperty("customValue").setStringValue(LocalizationUtil.getMessage(RestoDbSetupResources.DBSetup_user_iikomini));

        iikoMini.createProperty("passwordHash").setStringValue("");
        iikoMini.createProperty("gender").setStringValue("NOT_SPECIFIED");
        iikoMini.createProperty("deviationAction").setStringValue("DISABLE");
        iikoMini.createProperty("dontAllowOperationsWithoutCard").setBooleanValue(false);
        iikoMini.createProperty("representsStore").setBooleanValue(false);
        // ediSystem is set to the predefined unspecified-API EDI system id.
        iikoMini.createProperty("ediSystem").setGuidValue(PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());

        dao.save(iikoMini);
    }
}
