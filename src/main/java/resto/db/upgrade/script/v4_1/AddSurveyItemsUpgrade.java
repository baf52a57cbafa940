/*
 * On chain or standalone servers, seeds three SurveyItem entities, one per survey type key, each
 * with a localized question made of a resource id and its translated text, but only when no
 * SurveyItem exists yet. On replicating servers it then registers SurveyItem as a forced
 * replication class.
 */
package resto.db.upgrade.script.v4_1;

import java.util.HashMap;
import java.util.Map;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoDbSetupResources;

public class AddSurveyItemsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isChainOrStandaloneRMS()) {
            if (!DBUtil.executeQuery(getConnection(), "SELECT 1 WHERE EXISTS (SELECT 1 FROM entity WHERE type = 'SurveyItem')").isEmpty()) {
                // This return leaves the whole method, so the forced replication registration
                // below is also skipped whenever this branch finds existing items.
                return;
            }

            Map<String, LocalizedMessages> questions = new HashMap<>();
            questions.put("DELIVERY_OPERATOR", RestoDbSetupResources.DbSetup_SurveyItemDeliveryOperatorDefault);
            questions.put("DELIVERY_FOOD", RestoDbSetupResources.DbSetup_SurveyItemDeliveryFoodDefault);
            questions.put("COURIER", RestoDbSetupResources.DbSetup_SurveyItemDeliveryCourierDefault);

            // HashMap iteration order is unspecified, so the three items are saved in no fixed
            // order, and each gets a fresh Guid.
            for (Map.Entry<String, LocalizedMessages> entry : questions.entrySet()) {
                XMLEntity surveyItem = XMLEntity.newEntity("SurveyItem", Guid.next());
                XMLValue type = surveyItem.createProperty("type");
                type.setStringValue(entry.getKey());

                LocalizedMessages message = entry.getValue();
                XMLValue question = surveyItem.createProperty("question");
                // The default and current resource ids start out equal, while customValue holds
                // the text LocalizationUtil resolves for the message at upgrade time.
                question.createProperty("defaultResourceId").setStringValue(message.getResId());
                question.createProperty("currentResourceId").setStringValue(message.getResId());
                question.createProperty("customValue").setStringValue(LocalizationUtil.getMessage(message));

                getXmlDao().save(surveyItem);
            }
        }

        if (isReplicatingRMS()) {
            addForcedReplicationClass("SurveyItem", true, false);
        }
    }
}
