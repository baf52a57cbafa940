/*
 * Adds defaults for INCOMING_SERVICE (9 hours) and OUTGOING_SERVICE (23 hours) to the
 * defaultDocumentTimes map in the document settings of every non-deleted CafeSetup and Corporation
 * entity. Each entity's map is copied and the missing entries are added by addDefaultTime. The new
 * map is then set back and the entity updated. Entries that already exist for those types are
 * kept.
 */
package resto.db.upgrade.script.v3_0;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class UpgradeDefaultDocumentTimesWithServiceDocuments extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> cafeSetupAsList = dao.loadAllNotDeleted("CafeSetup");
        // The CafeSetup list also serves as the combined list, so it must be mutable for addAll to
        // succeed.
        cafeSetupAsList.addAll(dao.loadAllNotDeleted("Corporation"));

        for (XMLEntity cafeSetup : cafeSetupAsList) {
            // Corporation entities hold the settings under documentSettings and CafeSetup entities
            // under docSettings; the record class name decides which property is read.
            XMLValue docSettings = cafeSetup.tryGetProperty(cafeSetup.getEntityRecordClassName().equals("Corporation") ? "documentSettings" : "docSettings");
            // This continue, and the one below, skips only the entity without settings, so
            // later entities are still processed.
            if (docSettings == null || docSettings.isNull())
                continue;

            XMLValue defaultDocumentTimes = docSettings.tryGetProperty("defaultDocumentTimes");
            if (defaultDocumentTimes == null || defaultDocumentTimes.isNull())
                continue;

            Map<XMLValue, XMLValue> docTimes = defaultDocumentTimes.getMapValue();
            // Entries are added to a copy, which is then stored through setMapValue, rather than
            // changing the map that getMapValue returned.
            final Map<XMLValue, XMLValue> newDocTimes = Maps.newHashMap(docTimes);

            addDefaultTime(newDocTimes, "INCOMING_SERVICE", 9);
            addDefaultTime(newDocTimes, "OUTGOING_SERVICE", 23);
            defaultDocumentTimes.setMapValue(newDocTimes);
            getXmlDao().update(cafeSetup);
            dao.update(cafeSetup);
        }
    }

    /**
     * Does nothing when containsKey finds the document type already among the keys. Otherwise it
     * builds a key element "k" holding the type text and a value element "v" holding the minutes
     * with useCurrentTime false.
     */
    private static void addDefaultTime(Map<XMLValue, XMLValue> docTimes, String documentType, int hours) {
        if (containsKey(docTimes, documentType))
            return;

        // Hours become minutes: 9 gives 540 and 23 gives 1380.
        int minutes = hours * 60;
        XMLValue key = XMLValue.fromInnerXml(documentType, "k");
        XMLValue value = XMLValue.fromInnerXml("<documentTime><minutes>" + minutes + "</minutes></documentTime>" +
                "<useCurrentTime>false</useCurrentTime>", "v");
        docTimes.put(key, value);
    }

    /**
     * The keys are XMLValue objects, so this scans them and compares each key's string value with
     * documentType.
     */
    private static boolean containsKey(Map<XMLValue, XMLValue> docTimes, String documentType) {
        for (XMLValue value : docTimes.keySet()) {
            if (documentType.equals(value.getStringValue())) {
                return true;
            }
        }
        return false;
    }
}
