/*
 * Replaces the boolean showIikoNetWizardOnSave option in each cafe's delivery settings with the
 * string option iikoNetAutomationOption. For every CafeSetup that references deliverySettings, the
 * referenced entity is loaded by its Guid. The new property is written, the old one is removed,
 * and the entity is updated.
 */
package resto.db.upgrade.script.v4_2;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddDeliverySettingsIikoNetAutomationOption extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");

        for (XMLEntity cafeSetup : cafeSetups) {
            // Setups without a deliverySettings reference are skipped, so dao.load is only asked
            // for ids that are present.
            if (!cafeSetup.hasProperty("deliverySettings")) {
                continue;
            }

            Guid deliverySettingsId = cafeSetup.getProperty("deliverySettings").getGuidValue();
            XMLEntity deliverySettings = dao.load(deliverySettingsId);

            XMLValue showIikoNetWizardOnSaveProperty = deliverySettings.tryGetProperty("showIikoNetWizardOnSave");
            XMLValue iikoNetAutomationOptionProperty = deliverySettings.tryCreateProperty("iikoNetAutomationOption");

            // true maps to REGISTER_GUEST_APPLY_CAMPAIGNS and false maps to
            // REGISTER_GUEST_NO_CAMPAIGNS. When there is no old property, the first value is used.
            if (showIikoNetWizardOnSaveProperty != null) {
                if (showIikoNetWizardOnSaveProperty.getBooleanValue()) {
                    iikoNetAutomationOptionProperty.setStringValue("REGISTER_GUEST_APPLY_CAMPAIGNS");
                } else {
                    iikoNetAutomationOptionProperty.setStringValue("REGISTER_GUEST_NO_CAMPAIGNS");
                }

                showIikoNetWizardOnSaveProperty.deleteFromParent();
            } else {
                iikoNetAutomationOptionProperty.setStringValue("REGISTER_GUEST_APPLY_CAMPAIGNS");
            }

            dao.update(deliverySettings);
        }
    }
}
