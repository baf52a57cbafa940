/*
 * Switches off useCurrentTime in the sales-document default time settings of every Corporation and
 * CafeSetup entity. The settings are found under a property chosen by the entity's class. The
 * defaultDocumentTimes map is then searched for the SALES_DOCUMENT key, and the flag in that
 * entry's value is set to false.
 */
package resto.db.upgrade.script.v3_7;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class ResetUseCurrentTimeSettingsForSalesDocumentsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() {
        XMLEntityDao xmlDao = getXmlDao();
        List<XMLEntity> configEntities = xmlDao.loadAll("Corporation", "CafeSetup");
        for (XMLEntity configEntity : configEntities) {
            // Corporation stores these settings under "documentSettings" and CafeSetup stores them
            // under "docSettings", so the property name depends on the concrete class.
            XMLValue documentSettings = StringUtils.equals(configEntity.getConcreteClassName(), "Corporation") ?
                    configEntity.tryGetProperty("documentSettings") : configEntity.tryGetProperty("docSettings");
            if(documentSettings == null || documentSettings.isNull()) {
                continue;
            }
            XMLValue defaultDocumentTimesElement = documentSettings.tryGetProperty("defaultDocumentTimes");
            if(defaultDocumentTimesElement == null || defaultDocumentTimesElement.isNull()) {
                continue;
            }
            Map<XMLValue, XMLValue> defaultDocumentTimesMap = defaultDocumentTimesElement.getMapValue();
            // The keys are XMLValue objects, so they are indexed by their string value to find the
            // SALES_DOCUMENT entry; uniqueIndex throws if two keys have the same string.
            Map<String, XMLValue> defaultDocumentTimesKeys = Maps.uniqueIndex(
                    defaultDocumentTimesMap.keySet(), XMLValue.FUNCTION_VALUE_STRING);

            XMLValue salesDocumentKey = defaultDocumentTimesKeys.get("SALES_DOCUMENT");
            XMLValue salesDocumentSettings = defaultDocumentTimesMap.get(salesDocumentKey);
            if(salesDocumentSettings == null || salesDocumentSettings.isNull()) {
                continue;
            }
            XMLValue useCurrentTime = salesDocumentSettings.tryGetProperty("useCurrentTime");
            if(useCurrentTime != null && useCurrentTime.getBooleanValue()) {
                useCurrentTime.setBooleanValue(false);
            }
            // Reached whenever sales settings exist, so the entity is saved even when
            // useCurrentTime was already false or absent.
            xmlDao.update(configEntity);
        }
    }
}
