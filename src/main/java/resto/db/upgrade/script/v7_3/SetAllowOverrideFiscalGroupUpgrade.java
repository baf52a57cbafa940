/*
 * Replaces each Group's boolean allowOverrideFiscalGroupByCookingPlaceType with a string
 * allowOverrideFiscalGroup, COOKING_PLACE_TYPE for true and UNSPECIFIED for false or a null old
 * value, and removes the old property.
 */
package resto.db.upgrade.script.v7_3;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class SetAllowOverrideFiscalGroupUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> groups = dao.loadAll("Group");

        for (XMLEntity group : groups) {
            // Groups whose allowOverrideFiscalGroup is already non-null are skipped without a
            // save, so a second run changes nothing.
            if (!group.isPropertyNull("allowOverrideFiscalGroup")) {
                continue;
            }

            boolean allowGroupOverride;
            if (group.isPropertyNull("allowOverrideFiscalGroupByCookingPlaceType")) {
                allowGroupOverride = false;
            } else {
                allowGroupOverride = group.getProperty("allowOverrideFiscalGroupByCookingPlaceType").getBooleanValue();
                group.deleteProperty("allowOverrideFiscalGroupByCookingPlaceType");
            }
            group.createProperty("allowOverrideFiscalGroup").setStringValue(
                    allowGroupOverride
                            ? "COOKING_PLACE_TYPE"
                            : "UNSPECIFIED"
            );
            dao.update(group);
        }
    }
}
