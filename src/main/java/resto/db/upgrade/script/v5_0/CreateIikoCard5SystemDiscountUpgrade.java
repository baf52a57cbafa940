/*
 * Creates the predefined iikoCard5 DiscountCardType entity when no entity with its id exists.
 * Unless isChainOrStandaloneRMS is true, it then registers DiscountCardType and DiscountType for
 * forced replication. createIikoCard5Discount builds the whole property tree by hand: localizable
 * name and shortName, rights, flags, zero percent, a comment and FLEXIBLE_SUM mode.
 */
package resto.db.upgrade.script.v5_0;

import java.math.BigDecimal;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class CreateIikoCard5SystemDiscountUpgrade extends UpgradeScript {
    /**
     * The existence check and the new entity share this id, so both use the same predefined value.
     */
    private static final Guid IIKO_CARD5_SYSTEM_DISCOUNT_ID =
            PredefinedGuids.DISCOUNT_CARD_TYPE_IIKO_CARD5.getId();

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        XMLEntity entity = dao.tryLoad(IIKO_CARD5_SYSTEM_DISCOUNT_ID);
        if (entity == null) {
            dao.save(createIikoCard5Discount());
        }

        // Replication registration runs whether the discount was just created or already existed.
        if (!isChainOrStandaloneRMS()) {
            addForcedReplicationClass("DiscountCardType");
            addForcedReplicationClass("DiscountType");
        }
    }

    private static XMLEntity createIikoCard5Discount() {
        XMLEntity discount = XMLEntity.newEntity("DiscountCardType", IIKO_CARD5_SYSTEM_DISCOUNT_ID);
        // A localizable name is stored as customValue, defaultResourceId and currentResourceId
        // children, with both resource ids equal here.
        XMLValue nameProperty = discount.createProperty("name");
        nameProperty.createProperty("customValue").setStringValue("iikoCard5");
        nameProperty.createProperty("defaultResourceId").setStringValue("DbSetup_Discount_type_iikoCard5");
        nameProperty.createProperty("currentResourceId").setStringValue("DbSetup_Discount_type_iikoCard5");
        XMLValue shortNameProperty = discount.createProperty("shortName");
        shortNameProperty.createProperty("customValue").setStringValue("iikoCard5");
        shortNameProperty.createProperty("defaultResourceId").setStringValue("DbSetup_Discount_type_iikoCard5_shortName");
        shortNameProperty.createProperty("currentResourceId").setStringValue("DbSetup_Discount_type_iikoCard5_shortName");
        discount.createProperty("isConformationRequired").setBooleanValue(false);
        XMLValue rights = discount.createProperty("rights");
        // allowedRoles, like categoryToPercent below, is created without a value.
        rights.createProperty("allowedRoles");
        rights.createProperty("mustBeConfirmed").setBooleanValue(false);
        // makeNull writes the property as explicitly null instead of leaving it out.
        rights.createProperty("confirmedBy").makeNull();
        rights.createProperty("forSecondSlidingOnly").setBooleanValue(false);
        discount.createProperty("applyOnlyInPeriod").setBooleanValue(false);
        discount.createProperty("discountPeriod").makeNull();
        discount.createProperty("activated").setBooleanValue(true);
        discount.createProperty("isManual").setBooleanValue(false);
        // These flags mark it as an activated, combinable card discount that is neither manual nor
        // automatic and cannot be applied by card number.
        discount.createProperty("isCard").setBooleanValue(true);
        discount.createProperty("canApplyByCardNumber").setBooleanValue(false);
        discount.createProperty("isAutomatic").setBooleanValue(false);
        discount.createProperty("isCombinable").setBooleanValue(true);
        discount.createProperty("sections").makeNull();
        discount.createProperty("departments").makeNull();
        discount.createProperty("percent").setBigDecimalValue(BigDecimal.ZERO);
        // comment gets only a customValue child, unlike name and shortName, so it carries no
        // resource id.
        discount.createProperty("comment").createProperty("customValue").setStringValue("Скидка iikoCard5");
        discount.createProperty("numOfPrintedDigits").setIntValue(4);
        discount.createProperty("isCategorisedDiscount").setBooleanValue(false);
        discount.createProperty("printDetailedInPrecheque").setBooleanValue(true);
        discount.createProperty("categoryToPercent");
        discount.createProperty("mode").setStringValue("FLEXIBLE_SUM");
        return discount;
    }
}
