/*
 * Builds a map from the system names portion, pieces, kg and lt to a pair of localized full-name
 * text and its resource id, then walks every MeasureUnit in the XML store. For each unit whose
 * systemName is a key of the map, it writes a localizable fullName when that name is missing or
 * has no defaultResourceId, and it sets the system flag to true. An entity is written back only
 * when one of these two steps changed it.
 */
package resto.db.upgrade.script.v5_0;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.javatuples.Pair;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

public class AddLocalizatedFullNameToMeasureUnitUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // In each pair, value0 is the message text in the current locale and value1 is the
        // resource id stored with it.
        Map<String, Pair<String, String>> data = Maps.newHashMap();
        data.put("portion",
                Pair.with(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_measureUnitPortion_full),
                RestoDbSetupResources.DbSetup_measureUnitPortion_full.getResId()));
        data.put("pieces",
                Pair.with(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_measureUnitPieces_full),
                RestoDbSetupResources.DbSetup_measureUnitPieces_full.getResId()));
        data.put("kg",
                Pair.with(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_measureUnitKg_full),
                RestoDbSetupResources.DbSetup_measureUnitKg_full.getResId()));
        data.put("lt",
                Pair.with(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_measureUnitLt_full),
                RestoDbSetupResources.DbSetup_measureUnitLt_full.getResId()));
        // Get data from xml
        XMLEntityDao xmlDao = getXmlDao();
        List<XMLEntity> measureUnits = xmlDao.loadAll("MeasureUnit");
        for (XMLEntity measureUnit : measureUnits) {
            XMLValue systemNameValue = measureUnit.tryGetProperty("systemName");
            // A unit with no systemName, or a null one, cannot match any map key and is skipped.
            if (systemNameValue == null || systemNameValue.isNull()) continue;
            String systemName = systemNameValue.getStringValue();
            if (data.containsKey(systemName)) { // Add fullName property if missing and mark the unit as system
                boolean changed = false;
                XMLValue value = measureUnit.tryGetProperty("fullName");
                // A fullName that exists but has no defaultResourceId child is also replaced; for
                // example, a unit with systemName kg and a bare fullName gets the localized kg
                // text and its resource id.
                if (value == null || value.isNull() || value.tryGetProperty("defaultResourceId") == null) {
                    measureUnit.createOrUpdateLocalizableProperty("fullName", data.get(systemName).getValue0(), data.get(systemName).getValue1());
                    changed = true;
                }
                // getOrCreateProperty supplies the node when it is missing, and a null or false
                // value is then set to true.
                XMLValue systemValue = measureUnit.getOrCreateProperty("system");
                if (systemValue.isNull() || !systemValue.getBooleanValue()) {
                    systemValue.setBooleanValue(true);
                    changed = true;
                }
                // Units that already carry both values are not written again.
                if (changed) xmlDao.update(measureUnit);
            }
        }
    }
}
