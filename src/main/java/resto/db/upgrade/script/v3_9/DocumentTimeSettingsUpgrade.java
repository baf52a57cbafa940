/*
 * Applies the same conversion to two sources: the documentSettings of each Corporation and the
 * docSettings of each CafeSetup. In both, every value of the defaultDocumentTimes map goes through
 * updateDocumentSettings, and then the owning entity is saved. Entities whose settings or map are
 * null are skipped and not saved.
 */
package resto.db.upgrade.script.v3_9;

import java.util.Collection;
import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/** Обновляет настройки выставления времени в документах, убирая поле useCurrentTime.
 * Вместо него создаётся поле timeType. Если старая настройка равнялась true,
 * то timeType равнялось CURRENT_TIME, иначе  SPECIFIC_TIME */
public class DocumentTimeSettingsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        List<XMLEntity> corporations = getXmlDao().loadAll("Corporation");
        for (XMLEntity corporation : corporations) {
            if (corporation.isPropertyNull("documentSettings"))
                continue;

            XMLValue docSettings = corporation.getProperty("documentSettings");
            if (docSettings.isPropertyNull("defaultDocumentTimes"))
                continue;

            // Only the map values are converted and the keys stay as they are. The values are
            // edited in place, so saving the corporation on the next line persists the change.
            updateDocumentSettings(docSettings.getProperty("defaultDocumentTimes").getMapValue().values());

            getXmlDao().update(corporation);
        }

        List<XMLEntity> cafeSetups = getXmlDao().loadAll("CafeSetup");
        for (XMLEntity cafeSetup : cafeSetups) {
            if (cafeSetup.isPropertyNull("docSettings"))
                continue;

            XMLValue docSettings = cafeSetup.getProperty("docSettings");
            if (docSettings.isPropertyNull("defaultDocumentTimes"))
                continue;

            updateDocumentSettings(docSettings.getProperty("defaultDocumentTimes").getMapValue().values());
            getXmlDao().update(cafeSetup);
        }
    }

    private static void updateDocumentSettings(Collection<XMLValue> timeSettingsCollection) {
        for (XMLValue timeSettings : timeSettingsCollection) {
            XMLValue currentTimeProperty = timeSettings.tryGetProperty("useCurrentTime");

            final boolean currentTime;
            if (currentTimeProperty != null) {

                // A useCurrentTime that is present but null counts as true, just like a missing
                // one, so only an explicit false leads to SPECIFIC_TIME.
                if (!currentTimeProperty.isNull()) {
                    currentTime = currentTimeProperty.getBooleanValue();
                } else {
                    currentTime = true;
                }

                timeSettings.deleteProperty("useCurrentTime");
            } else {
                // поле useCurrentTime может отсутствовать
                currentTime = true;
            }

            // For example, useCurrentTime=false ends as timeType SPECIFIC_TIME with useCurrentTime
            // removed, while a setting that never had the field gets CURRENT_TIME.
            timeSettings.tryCreateProperty("timeType").setText(currentTime ? "CURRENT_TIME" : "SPECIFIC_TIME");
        }
    }
}
