/*
 * Creates the predefined default plugin user as a system, administrator and employee User entity
 * whose main and only role is the admin role. If a User with that predefined id already exists, it
 * only logs and returns, so repeated runs add nothing.
 */
package resto.db.upgrade.script.v8_7;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

/**
 * Создаёт системного пользователя по умолчанию для плагинов, если его ещё нет.
 */
public class CreatePluginUserDefaultUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity pluginUserDefault = dao.tryLoad("User", PredefinedGuids.USER_PLUGIN_DEFAULT.getId());
        if (pluginUserDefault != null) {
            log().info(
                    String.format("User %s '%s' already exists.",
                            PredefinedGuids.USER_PLUGIN_DEFAULT.getId(), PredefinedGuids.USER_PLUGIN_DEFAULT.getSystemName()));
            return;
        }

        // The entity reuses the predefined id, which is what the existence check above looks up,
        // so a second run takes the early-return branch.
        final XMLEntity newPluginUserDefault = XMLEntity.newEntity("User",
                PredefinedGuids.USER_PLUGIN_DEFAULT.getId());

        // One Date instance is shared so that created and modified hold the same timestamp.
        final Date date = new Date();
        newPluginUserDefault.createProperty("modified").setDateValue(date);
        newPluginUserDefault.createProperty("created").setDateValue(date);
        // The name is stored both as the text LocalizationUtil returns for the resource and with
        // the resource id itself.
        newPluginUserDefault.createOrUpdateLocalizableProperty("name",
                LocalizationUtil.getMessage(RestoDbSetupResources.DBSetup_user_plugin_default),
                RestoDbSetupResources.DBSetup_user_plugin_default.getResId());
        newPluginUserDefault.createProperty("administrator").setBooleanValue(true);
        newPluginUserDefault.createProperty("supplier").setBooleanValue(false);
        newPluginUserDefault.createProperty("employee").setBooleanValue(true);
        newPluginUserDefault.createProperty("client").setBooleanValue(false);
        newPluginUserDefault.createProperty("pluginUser").setBooleanValue(true);
        newPluginUserDefault.createProperty("system").setBooleanValue(true);

        final Guid adminRoleId = getAdminRoleId();
        newPluginUserDefault.createProperty("mainRole").setGuidValue(adminRoleId);

        final Collection<XMLValue> roles = new LinkedList<>();
        // The roles collection repeats the main role as a string element named i that holds the
        // formatted admin role id, so mainRole is also among the user's roles.
        roles.add(XMLValue.newStringValue("i", adminRoleId.format()));
        newPluginUserDefault.createProperty("roles").setCollectionValue(roles);

        // The login name is the predefined system name, the same one printed in the already-exists
        // log message.
        newPluginUserDefault.createProperty("loginName").setStringValue(PredefinedGuids.USER_PLUGIN_DEFAULT.getSystemName());
        newPluginUserDefault.createProperty("gender").setStringValue("NOT_SPECIFIED");
        newPluginUserDefault.createProperty("deviationAction").setStringValue("DISABLE");
        newPluginUserDefault.createProperty("allowInvoiceIncomeNotInPriceList").setBooleanValue(true);
        newPluginUserDefault.createProperty("dontAllowOperationsWithoutCard").setBooleanValue(true);
        newPluginUserDefault.createProperty("representsStore").setBooleanValue(false);
        newPluginUserDefault.createProperty("representsFranchiseConnectionGroup").setBooleanValue(false);
        newPluginUserDefault.createProperty("ediSystem").setGuidValue(PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());
        // publicExternalData is created with no value assigned.
        newPluginUserDefault.createProperty("publicExternalData");
        // save is used because the entity did not exist before this run.
        dao.save(newPluginUserDefault);
    }
}
