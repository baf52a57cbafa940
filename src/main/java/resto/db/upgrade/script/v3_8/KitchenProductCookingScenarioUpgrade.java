/*
 * Replaces two CafeSetup flags with a cooking scenario on each restaurant section. For each
 * CafeSetup it reads and removes autoStartDishesCooking and markCookedDishesAsServed. It then
 * gives every RestaurantSection without a kitchenProductCookingScenario a scenario of eight status
 * settings. Each status is filled by createKitchenProductCookingStatus from those flags and the
 * section's own servicePrintAfterCooking. Sections are saved one at a time inside the loop, and
 * the CafeSetup, with its flags removed, is saved after them.
 */
package resto.db.upgrade.script.v3_8;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

/**
 * Новые сценарии приготовления кухонной продукции
 */
public class KitchenProductCookingScenarioUpgrade extends UpgradeScript {

    private static final String QUEUED = "QUEUED";
    private static final String READY_FOR_COOKING = "READY_FOR_COOKING";
    private static final String COOKING_1 = "COOKING_1";
    private static final String COOKING_2 = "COOKING_2";
    private static final String COOKING_3 = "COOKING_3";
    private static final String COOKING_4 = "COOKING_4";
    private static final String COMPLETED = "COMPLETED";
    private static final String SERVED = "SERVED";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");

        for (XMLEntity cafeSetup : cafeSetups) {
            // Each flag is read before it is deleted, and an absent flag counts as false.
            boolean autoStartDishesCooking = false;
            if (cafeSetup.hasProperty("autoStartDishesCooking")) {
                autoStartDishesCooking = cafeSetup.getProperty("autoStartDishesCooking").getBooleanValue();
                cafeSetup.deleteProperty("autoStartDishesCooking");
            }
            boolean markCookedDishesAsServed = false;
            if (cafeSetup.hasProperty("markCookedDishesAsServed")) {
                markCookedDishesAsServed = cafeSetup.getProperty("markCookedDishesAsServed").getBooleanValue();
                cafeSetup.deleteProperty("markCookedDishesAsServed");
            }

            // Sections are loaded again for every CafeSetup rather than once before the loop.
            final List<XMLEntity> restaurantSections = dao.loadAll("RestaurantSection");
            for (XMLEntity restaurantSection : restaurantSections) {
                // A section that already has a scenario is left untouched, so an existing scenario
                // is never overwritten.
                if (restaurantSection.hasProperty("kitchenProductCookingScenario")) {
                    continue;
                }
                boolean servicePrintAfterCooking = false;
                if (restaurantSection.hasProperty("servicePrintAfterCooking")) {
                    servicePrintAfterCooking = restaurantSection.getProperty("servicePrintAfterCooking").getBooleanValue();
                }
                XMLValue kitchenProductCookingScenario = restaurantSection.createProperty("kitchenProductCookingScenario");

                XMLValue queuedSettings = kitchenProductCookingScenario.createProperty("queuedSettings");
                // Across all eight statuses exactly one prints the service cheque. Queued prints
                // when servicePrintAfterCooking is false. Otherwise completed prints if
                // markCookedDishesAsServed is false, and served prints if it is true.
                createKitchenProductCookingStatus(queuedSettings, QUEUED, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_queued),
                        0, true, !servicePrintAfterCooking);

                XMLValue readyForCookingSettings = kitchenProductCookingScenario.createProperty("readyForCookingSettings");
                // autoStartDishesCooking true yields an inactive ready-for-cooking status, while
                // an absent or false flag keeps it active.
                createKitchenProductCookingStatus(readyForCookingSettings, READY_FOR_COOKING, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_readyForCooking),
                        60, !autoStartDishesCooking, false);

                XMLValue cooking1Settings = kitchenProductCookingScenario.createProperty("cooking1Settings");
                // Only the first cooking stage starts active. Stages two to four are created
                // inactive with the same interval of 60.
                createKitchenProductCookingStatus(cooking1Settings, COOKING_1, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_cooking1),
                        60, true, false);

                XMLValue cooking2Settings = kitchenProductCookingScenario.createProperty("cooking2Settings");
                createKitchenProductCookingStatus(cooking2Settings, COOKING_2, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_cooking2),
                        60, false, false);

                XMLValue cooking3Settings = kitchenProductCookingScenario.createProperty("cooking3Settings");
                createKitchenProductCookingStatus(cooking3Settings, COOKING_3, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_cooking3),
                        60, false, false);

                XMLValue cooking4Settings = kitchenProductCookingScenario.createProperty("cooking4Settings");
                createKitchenProductCookingStatus(cooking4Settings, COOKING_4, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_cooking4),
                        60, false, false);

                XMLValue completedSettings = kitchenProductCookingScenario.createProperty("completedSettings");
                // When markCookedDishesAsServed is set, completed becomes inactive. Served, which
                // is always active, then takes over the print if servicePrintAfterCooking is also
                // set.
                createKitchenProductCookingStatus(completedSettings, COMPLETED, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_completed),
                        60, !markCookedDishesAsServed, !markCookedDishesAsServed && servicePrintAfterCooking);

                XMLValue servedSettings = kitchenProductCookingScenario.createProperty("servedSettings");
                createKitchenProductCookingStatus(servedSettings, SERVED, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_served),
                        0, true, markCookedDishesAsServed && servicePrintAfterCooking);

                // Each section is saved on its own.
                dao.update(restaurantSection);
            }
            // Saving the CafeSetup last persists the flag removals only after all sections are
            // written.
            dao.update(cafeSetup);
        }
    }

    /**
     * Writes seven properties into the given settings node. The status code, the name resolved
     * from RestoDbSetupResources, isActive, autoCompleteInterval and needPrintServiceCheque come
     * from the arguments. isAutoComplete and needPrintDeliverySticker are always false. Queued and
     * served receive an interval of 0, and every other status receives 60.
     */
    private static void createKitchenProductCookingStatus(XMLValue cookingStatusSettings,
                                                          String statusCode, String name, int autoCompleteInterval, boolean isActive, boolean needPrintServiceCheque) {
        XMLValue kitchenProductCookingStatus = cookingStatusSettings.createProperty("kitchenProductCookingStatus");
        kitchenProductCookingStatus.setStringValue(statusCode);

        XMLValue nameXMLValue = cookingStatusSettings.createProperty("name");
        nameXMLValue.setStringValue(name);

        XMLValue isActiveValue = cookingStatusSettings.createProperty("isActive");
        isActiveValue.setBooleanValue(isActive);

        final XMLValue isAutoComplete = cookingStatusSettings.createProperty("isAutoComplete");
        isAutoComplete.setBooleanValue(false);

        XMLValue autoCompleteIntervalSecondsXMLValue = cookingStatusSettings.createProperty("autoCompleteInterval");
        autoCompleteIntervalSecondsXMLValue.setIntValue(autoCompleteInterval);

        final XMLValue needPrintServiceChequeXMLValue = cookingStatusSettings.createProperty("needPrintServiceCheque");
        needPrintServiceChequeXMLValue.setBooleanValue(needPrintServiceCheque);

        final XMLValue needPrintSticker = cookingStatusSettings.createProperty("needPrintDeliverySticker");
        needPrintSticker.setBooleanValue(false);

    }
}
