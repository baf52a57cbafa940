/*
 * Creates the predefined system user USER_IIKO once. If a User with its Guid already exists, the
 * script logs that and returns. Otherwise it builds a User with that id and with the system name
 * as login, and marks it administrator, employee and system user. It also gives the user the admin
 * role and a localized name, then saves it.
 */
package resto.db.upgrade.script.v4_2;

import java.util.Date;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

public class CreateIikoUserUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity xmlUser = dao.tryLoad("User", PredefinedGuids.USER_IIKO.getId());

        // The existence check keeps reruns of the script from inserting a second user with the
        // same Guid.
        if (xmlUser != null) {
            log().info(String.format("User %s '%s' already exist", PredefinedGuids.USER_IIKO.getId(), PredefinedGuids.USER_IIKO.getSystemName()));
            return;
        }

        xmlUser = XMLEntity.newEntity("User", PredefinedGuids.USER_IIKO.getId());
        Date currentDate = new Date();
        xmlUser.createProperty("loginName").setStringValue(PredefinedGuids.USER_IIKO.getSystemName());
        xmlUser.createProperty("modified").setDateValue(currentDate);
        xmlUser.createProperty("created").setDateValue(currentDate);
        // getAdminRoleId is inherited from UpgradeScript; the user's main role is whatever id it
        // returns.
        xmlUser.createProperty("mainRole").setGuidValue(getAdminRoleId());
        xmlUser.createProperty("administrator").setBooleanValue(true);
        xmlUser.createProperty("supplier").setBooleanValue(false);
        xmlUser.createProperty("employee").setBooleanValue(true);
        xmlUser.createProperty("client").setBooleanValue(false);
        xmlUser.createProperty("system").setBooleanValue(true);

        // The name property holds a resource id for the default and current text, plus the message
        // LocalizationUtil returns for that resource.
        XMLValue restoValueElement = xmlUser.createProperty("name");
        restoValueElement.createProperty("defaultResourceId").setStringValue(RestoDbSetupResources.DBSetup_iiko_user.getResId()); // #nowarn
        restoValueElement.createProperty("currentResourceId").setStringValue(RestoDbSetupResources.DBSetup_iiko_user.getResId());  //nls ignore
        restoValueElement.createProperty("customValue").setStringValue(LocalizationUtil.getMessage(RestoDbSetupResources.DBSetup_iiko_user)); // #nowarn

        xmlUser.createProperty("passwordHash").setStringValue("");
        xmlUser.createProperty("gender").setStringValue("NOT_SPECIFIED");
        xmlUser.createProperty("deviationAction").setStringValue("DISABLE");
        xmlUser.createProperty("dontAllowOperationsWithoutCard").setBooleanValue(true);
        xmlUser.createProperty("representsStore").setBooleanValue(false);

        dao.save(xmlUser);
    }
}
