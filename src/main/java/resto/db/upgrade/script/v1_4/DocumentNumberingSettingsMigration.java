/*
 * Replaces the old DocumentBaseNumbersMapping with one DocumentNumberingSettings per document type
 * and one DocumentNumberingDepartmentState per type and not-deleted department. All
 * DocumentNumberingState entities are deleted first, even when no Corporation or mapping exists.
 * In each mapped number, the first run of digits becomes the "#" of the template, and its value
 * becomes every department's starting counter. The mapping is deleted last.
 */
package resto.db.upgrade.script.v1_4;

import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class DocumentNumberingSettingsMigration extends UpgradeScript {
    /**
     * At most nine digits, so Integer.parseInt below can't overflow: 999999999 is below the int
     * maximum.
     */
    private static final Pattern COUNTER_PATTERN = Pattern.compile("\\d{1,9}");

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = getXmlDao();
        //remove all DocumentNumberingState objects
        for (XMLEntity xmlEntity : xmlDao.loadAll("DocumentNumberingState")) {
            xmlDao.delete(xmlEntity);
        }

        XMLEntity corporation = xmlDao.tryLoadSingleton("Corporation");
        if (corporation == null) {
           return;
        }

        XMLEntity mapping = xmlDao.tryLoadSingleton("DocumentBaseNumbersMapping");

        //old document numbers mapping
        if (mapping == null) {
            return;
        }
        // Collections2.filter returns a live view, so the not-deleted check runs again each time
        // the inner loop walks it.
        Collection<XMLEntity> departments = Collections2.filter(xmlDao.loadAll("Department"), XMLEntity.NOT_DELETED);

        Map<XMLValue, XMLValue> numbersMap = mapping.getProperty("documentNumbersByType").getMapValue();
        for (Map.Entry<XMLValue, XMLValue> entry : numbersMap.entrySet()) {
            String docType = entry.getKey().getStringValue();
            String number = entry.getValue().getStringValue();
            if (number == null) {
                continue;
            }

            Matcher matcher = COUNTER_PATTERN.matcher(number);

            String template = matcher.replaceFirst("#");

            // reset() is needed because replaceFirst leaves the matcher after its match. Without
            // it, find would return a later run of digits. For "INV-0042-2" the template is
            // "INV-#-2" and the counter is 42 rather than 2. A number with no digits, such as
            // "ABC", keeps "ABC" as its template and starts at 1.
            int autoincrement = matcher.reset().find() ? Integer.parseInt(matcher.group()) : 1;

            XMLEntity numberingSettings = XMLEntity.newEntity("DocumentNumberingSettings", Guid.next());
            numberingSettings.createProperty("corporatedEntity").setReferenceValue(corporation);
            numberingSettings.createProperty("documentType").setStringValue(docType);
            numberingSettings.createProperty("template").setStringValue(template);
            xmlDao.save(numberingSettings);

            for (XMLEntity department : departments) {
                XMLEntity numberingState = XMLEntity.newEntity("DocumentNumberingDepartmentState", Guid.next());
                numberingState.createProperty("department").setReferenceValue(department);
                numberingState.createProperty("documentType").setStringValue(docType);
                numberingState.createProperty("currentAutoIncrementValue").setIntValue(autoincrement);
                xmlDao.save(numberingState);
            }
        }

        if (isReplicatingRMS()) {
            addForcedReplicationClass("DocumentNumberingSettings");
            addForcedReplicationClass("DocumentNumberingState");
        }
        xmlDao.delete(mapping);
    }
}
