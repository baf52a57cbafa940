/*
 * Gives every User entity an ediSystem reference. The reference is set to
 * EDI_SYSTEM_UNSPECIFIED_API_GUID when the property is missing or null, and any value already set
 * is kept.
 */
package resto.db.upgrade.script.v5_0;

import org.jetbrains.annotations.NotNull;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class SetDefaultEdiSystemForUsersUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        String ediSystemFieldName = "ediSystem";

        for (XMLEntity user : dao.loadAll("User")) {
            XMLValue ediSystem = user.tryGetProperty(ediSystemFieldName);
            if (ediSystem == null) {
                user.tryCreateProperty(ediSystemFieldName).setGuidValue(PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());
            } else if (ediSystem.isNull()) {
                ediSystem.setGuidValue(PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());
            }
            // update runs for every user, including users whose ediSystem was already set and left
            // unchanged.
            dao.update(user);
        }
    }

    /**
     * Fixed id equal to the class's simple name.
     */
    @NotNull
    @Override
    public String getId() {
        return "SetDefaultEdiSystemForUsersUpgrade";
    }

}
