/*
 * Moves the leader, accountant, technologist and worksManager text properties of each JurPerson
 * into an officialEmployees map keyed by role names. runUpgradeScript loads every JurPerson,
 * converts it with upgradeJurPerson and updates it. Afterwards it registers JurPerson for forced
 * replication. upgradeJurPerson is public and static and works on any XMLValue, not only on loaded
 * entities.
 */
package resto.db.upgrade.script.v1_5;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Обновляет JurPerson, переводя строковые имена руководителей в officialEmployees - новый элемент факсимиле
 */
public class FaximileJurPersonUpgrade extends UpgradeScript {
    /**
     * Maps each old property name to the key text used in the new map, e.g. worksManager to
     * WORKS_MANAGER.
     */
    private static final ImmutableMap<String, String> PROPERTIES_TO_ENUM_ASSOCIATIONS = ImmutableMap.<String, String>builder()
        .put("leader", "LEADER")
        .put("accountant", "ACCOUNTANT")
        .put("technologist", "TECHNOLOGIST")
        .put("worksManager", "WORKS_MANAGER")
        .build();

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        Iterable<XMLEntity> jurPersones = dao.loadAll("JurPerson");
        for (XMLEntity jurPerson : jurPersones) {
            upgradeJurPerson(jurPerson);
            dao.update(jurPerson);
        }

        addForcedReplicationClass("JurPerson");
    }

    public static void upgradeJurPerson(XMLValue jurPerson) {
        Map<XMLValue, XMLValue> officialEmployeesMap = Maps.newHashMap();
        for (Map.Entry<String, String> propertyEntry : PROPERTIES_TO_ENUM_ASSOCIATIONS.entrySet()) {
            // An absent property adds no map entry and has nothing to delete.
            if (!jurPerson.hasProperty(propertyEntry.getKey()))
                continue;

            XMLValue value = jurPerson.getProperty(propertyEntry.getKey());

            // A non-null property with text T becomes key LEADER (for leader) mapped to a "v"
            // value holding name T and a null signatureImageId. A null property adds no entry.
            if (!value.isNull()) {
                String name = value.getText();
                XMLValue key = XMLValue.fromInnerXml(propertyEntry.getValue(), "k");
                XMLValue officialEmployeeValue = XMLValue.newEmptyValue("v");
                XMLValue nestedElement = officialEmployeeValue.createProperty("name");
                nestedElement.setText(name);
                nestedElement = officialEmployeeValue.createProperty("signatureImageId");
                nestedElement.makeNull();
                officialEmployeesMap.put(key, officialEmployeeValue);
            }
            // Runs for null and non-null values alike, so none of the four old properties survive
            // the upgrade.
            value.deleteFromParent();
        }
        // An existing officialEmployees property is reused rather than duplicated. It is set to
        // the built map, which is empty when none of the four properties had a value.
        XMLValue officialEmployeesMapProperty = jurPerson.getOrCreateProperty("officialEmployees");
        officialEmployeesMapProperty.setMapValue(officialEmployeesMap);
    }

    /**
     * Exposes the immutable name-to-key mapping used by upgradeJurPerson.
     */
    public static Map<String, String> getPropertiesToEnumAssociations() { return PROPERTIES_TO_ENUM_ASSOCIATIONS; }
}
