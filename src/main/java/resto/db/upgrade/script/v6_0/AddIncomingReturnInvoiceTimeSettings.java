/*
 * Adds a 09:00 SPECIFIC_TIME default document time for INCOMING_RETURNED_INVOICE to the document
 * settings of the Corporation and CafeSetup singletons. On a replicating RMS, the corporation and
 * organisation-structure classes are forced into replication first. Each singleton goes through
 * updateDocumentTimeSettings. That method saves nothing if the settings or their
 * defaultDocumentTimes map is missing, or if the key is already present, so a rerun adds no second
 * entry.
 */
package resto.db.upgrade.script.v6_0;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Добавление 09:00 для входящих возвратных накладных.
 *
 * Для каждой COffice и Department проставляется значение
 * documentTime=09:00 и timeType=SPECIFIC_TIME для типа INCOMING_RETURNED_INVOICE.
 */
public class AddIncomingReturnInvoiceTimeSettings extends UpgradeScript
{

    @Override
    public void runUpgradeScript() throws Exception
    {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Corporation");
            addForcedReplicationClass("Department");
            addForcedReplicationClass("CentralOffice");
            addForcedReplicationClass("CentralStore");
            addForcedReplicationClass("JurPerson");

            addForcedReplicationClass("OrgDevelopment");
            addForcedReplicationClass("SalePoint");
            addForcedReplicationClass("Manufacture");
        }

        final XMLEntityDao dao = getXmlDao();
        XMLEntity corporation = dao.loadSingleton("Corporation");
        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");

        updateDocumentTimeSettings(dao, corporation, "documentSettings");
        updateDocumentTimeSettings(dao, cafeSetup, "docSettings");
    }

    private static void updateDocumentTimeSettings(XMLEntityDao dao,
        @NotNull XMLEntity xmlEntity, String propertyName) {

        XMLValue docSettings = xmlEntity.tryGetProperty(propertyName);
        if (docSettings == null) {
            return;
        }

        // A missing defaultDocumentTimes property becomes null and is treated like a missing
        // settings block.
        Map<XMLValue, XMLValue> defaultDocumentTimes =
            docSettings.tryGetProperty("defaultDocumentTimes") == null
            ? null
            : docSettings.getProperty("defaultDocumentTimes").getMapValue();

        if (defaultDocumentTimes == null) {
            return;
        }

        // Keys are XMLValue objects, so they are compared by string value; any existing entry for
        // the type stops the update, whatever time it holds.
        for (XMLValue key : defaultDocumentTimes.keySet()) {
            if ("INCOMING_RETURNED_INVOICE".equals(key.getStringValue())) {
                return;
            }
        }

        // The copy keeps the existing entry order and appends the new key last before being set
        // back on the property.
        Map<XMLValue, XMLValue> resultMap = Maps.newLinkedHashMap(defaultDocumentTimes);

        XMLValue value = XMLValue.newEmptyValue("v");
        // Time is stored as minutes from midnight: 9 * 60 = 540, which is 09:00.
        value.createProperty("documentTime").createProperty("minutes").setIntValue(9 * 60);
        value.createProperty("timeType")
            .setStringValue("SPECIFIC_TIME");

        resultMap.put(XMLValue.newStringValue("k", "INCOMING_RETURNED_INVOICE"), value);
        docSettings.getProperty("defaultDocumentTimes").setMapValue(resultMap);

        dao.update(xmlEntity);
    }
}
