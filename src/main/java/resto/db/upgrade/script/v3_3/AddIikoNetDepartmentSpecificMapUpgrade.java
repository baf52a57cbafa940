/*
 * Moves the connection fields of each IikoNetSettings entity into an entry of its
 * departmentSpecific map, keyed by the current RMS department. tryMigrateProperty copies each
 * field into the new entry and resets the source field to a default. When the source lacks the
 * field, it fills the entry field from the default or makes it null. Without a current department
 * id, the map is left unchanged, yet each settings entity is still updated.
 */
package resto.db.upgrade.script.v3_3;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class AddIikoNetDepartmentSpecificMapUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        Collection<XMLEntity> all = getXmlDao().loadAll("IikoNetSettings");

        for (XMLEntity settings : all) {
            XMLValue departmentSpecificProperty = settings.getOrCreateProperty("departmentSpecific");
            // The copy keeps existing entries in their order. The new department entry is added to
            // the copy, and setMapValue then writes the copy back.
            Map<XMLValue, XMLValue> departmentSpecificMap = new LinkedHashMap<>(departmentSpecificProperty.getMapValue());

            if (null != getCurrentRmsDepartmentId()) {
                XMLValue department = XMLValue.fromInnerXmlWithConcreteType(
                    getCurrentRmsDepartmentId().toString(),
                    "k",
                    "Department");

                XMLValue departmentSettings = XMLValue.newEmptyValue("v");

                tryMigrateProperty(settings, departmentSettings, "iikoNetPosServerAddress", null);
                tryMigrateProperty(settings, departmentSettings, "shouldUsePos", "true");
                tryMigrateProperty(settings, departmentSettings, "iikoNetId", null);
                tryMigrateProperty(settings, departmentSettings, "password", null);

                // If this department already has an entry, put replaces it.
                departmentSpecificMap.put(department, departmentSettings);

                departmentSpecificProperty.setMapValue(departmentSpecificMap);
            }

            getXmlDao().update(settings);
        }
    }

    private static void tryMigrateProperty(@NotNull XMLValue source, @NotNull XMLValue target, @NotNull String name, @Nullable String defaultText) {
        if (source.tryGetProperty(name) != null) {
            target.getOrCreateProperty(name).setStringValue(source.getProperty(name).getStringValue());
            // For example, shouldUsePos is reset to "true" here, while the other three fields get
            // null.
            source.getProperty(name).setStringValue(defaultText);
        } else {
            if (defaultText != null) {
                target.createProperty(name).setStringValue(defaultText);
            } else {
                target.createProperty(name).makeNull();
            }
        }
    }
}
