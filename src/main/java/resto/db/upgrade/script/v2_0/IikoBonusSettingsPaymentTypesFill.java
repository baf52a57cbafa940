/*
 * Fills applicablePaymentTypes on the non-deleted IikoCardSettings and IikoNetSettings entities
 * whose list is missing or empty. The value is a set of references to the non-deleted cash and
 * non-cash payment types in the CASH or CARD payment group. The set is built once and given to
 * every setting that needs it. Settings that already have a non-empty list are left as they are,
 * so running the script again adds nothing.
 */
package resto.db.upgrade.script.v2_0;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class IikoBonusSettingsPaymentTypesFill extends UpgradeScript {

    private static final Set<String> PAYMENT_GROUPS = ImmutableSet.of(
            "CASH",
            "CARD");

    private static final String PROPERTY_APPLICABLE_PAYMENT_TYPES = "applicablePaymentTypes";

    @Override
    public void runUpgradeScript() throws Exception {
        List<XMLEntity> bonusSettings = getXmlDao().loadAllNotDeleted("IikoCardSettings", "IikoNetSettings");
        // The payment types are loaded only when there is at least one setting. updateAll is still
        // called afterwards, including on an empty list.
        if (!bonusSettings.isEmpty()) {
            Set<XMLValue> paymentTypes = getApplicablePaymentTypes();
            for (XMLEntity bonusSetting : bonusSettings) {
                // A property that exists and holds at least one element is kept, even if the types
                // it lists are not in CASH or CARD.
                if (bonusSetting.hasProperty(PROPERTY_APPLICABLE_PAYMENT_TYPES)
                        && !bonusSetting.getProperty(PROPERTY_APPLICABLE_PAYMENT_TYPES).getCollectionValue().isEmpty()) {
                    continue;
                }
                bonusSetting.getOrCreateProperty(PROPERTY_APPLICABLE_PAYMENT_TYPES).setCollectionValue(paymentTypes);
            }
        }
        getXmlDao().updateAll(bonusSettings);
    }

    private Set<XMLValue> getApplicablePaymentTypes() {
        Set<XMLValue> result = Sets.newHashSet();
        for (XMLEntity paymentType : getXmlDao().loadAllNotDeleted("CashPaymentType", "NonCashPaymentType")) {
            // tryGetProperty can return null, so a payment type with no paymentGroup is skipped
            // instead of failing. A type in any group other than the two listed is skipped as
            // well.
            XMLValue paymentGroup = paymentType.tryGetProperty("paymentGroup");
            if (paymentGroup != null && PAYMENT_GROUPS.contains(paymentGroup.getStringValue())) {
                result.add(XMLValue.newReferenceValue(paymentType));
            }
        }
        return result;
    }
}
