/*
 * Strips entries with a missing or XML-null value from the departmentSpecific map of every stored
 * IikoNetSettings entity, and saves only the entities whose map actually shrank.
 */
package resto.db.upgrade.script.v3_8;

import java.util.LinkedHashMap;
import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class FixIikoNetSettingsDepartmentSpecificNullsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        for (XMLEntity iikoNetSettings : getXmlDao().loadAll("IikoNetSettings")) {
            XMLValue departmentSpecific = iikoNetSettings.tryCreateProperty("departmentSpecific");

            Map<XMLValue, XMLValue> oldMap = departmentSpecific.getMapValue();
            // The LinkedHashMap keeps the surviving entries in their original order.
            Map<XMLValue, XMLValue> newMap = new LinkedHashMap<XMLValue, XMLValue>();
            for (Map.Entry<XMLValue, XMLValue> entry : oldMap.entrySet()) {
                // A Java null and an XML value marked null both count as empty. For example, a map
                // of three entries with one null keeps two.
                if (entry.getValue() != null && !entry.getValue().isNull())
                    newMap.put(entry.getKey(), entry.getValue());
                else {
                    if (log().isDebugEnabled())
                        log().debug(String.format("Removing null departmentSpecific in IikoNetSettings %s: %s", iikoNetSettings.getId(), entry));
                }
            }
            // Equal sizes mean nothing was dropped, so unchanged entities are not rewritten.
            if (newMap.size() != oldMap.size()) {
                departmentSpecific.setMapValue(newMap);
                getXmlDao().update(iikoNetSettings);
            }
        }
    }
}
