/*
 * Rewrites the fiscalGroupOverride map of each non-deleted Group so that every non-null value,
 * previously a single string, becomes a one-element collection holding that string, then updates
 * the group.
 */
package resto.db.upgrade.script.v3_0;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class UpgradePointOfSalesFromSingleToCollection extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> groups = dao.loadAllNotDeleted("Group");

        for (XMLEntity group : groups) {
            // The group is updated even when convertToList returns without changing anything.
            convertToList(group);
            dao.update(group);
        }

    }

    /**
     * Accepts any XMLValue, so an XMLEntity group can be passed directly. The map's values are
     * changed in place rather than replaced in the map.
     */
    public static void convertToList(XMLValue group) {
        XMLValue fiscalGroupOverrideXMLValue = group.tryGetProperty("fiscalGroupOverride");
        if (fiscalGroupOverrideXMLValue == null || fiscalGroupOverrideXMLValue.isNull()) {
            return;
        }
        Map<XMLValue, XMLValue> fiscalGroupOverride = fiscalGroupOverrideXMLValue.getMapValue();

        for (Map.Entry<XMLValue, XMLValue> entry : fiscalGroupOverride.entrySet()) {
            // Missing or null values are left untouched.
            if (entry.getValue() == null || entry.getValue().isNull()) {
                continue;
            }
            // The old string is read before setCollectionValue replaces it, and it is wrapped in
            // an item element "i". For example, a value "abc" becomes a collection with the single
            // item "abc".
            XMLValue xmlValueForArray = XMLValue.fromInnerXml(entry.getValue().getStringValue(), "i");
            entry.getValue().setCollectionValue(Arrays.asList(xmlValueForArray));

        }
    }
}
