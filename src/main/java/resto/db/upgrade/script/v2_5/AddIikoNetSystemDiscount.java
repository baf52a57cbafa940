/*
 * Ensures the predefined DiscountCardType with the PredefinedGuids.DISCOUNT_CARD_TYPE_IIKO_NET id
 * exists. When tryLoad finds nothing, the record is built in memory by createIikoNetDiscount and
 * saved. Whether or not it was created, servers that are neither chain nor standalone RMS then get
 * DiscountCardType registered for forced replication. The constructor hands the base class the id
 * AddIikoNetSystemDiscount2.
 */
package resto.db.upgrade.script.v2_5;

import com.google.common.annotations.VisibleForTesting;

import java.math.BigDecimal;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/** Добавить системную скидку для скидочных карт.
 *
 * {@link PredefinedGuids#DISCOUNT_CARD_TYPE_IIKO_NET}
 */
@SuppressWarnings("WeakerAccess")
public class AddIikoNetSystemDiscount extends UpgradeScript {

    private static final Guid IIKO_NET_SYSTEM_DISCOUNT_ID = PredefinedGuids.DISCOUNT_CARD_TYPE_IIKO_NET.getId();

    public AddIikoNetSystemDiscount() {
        super("AddIikoNetSystemDiscount2");
    }

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity entity = dao.tryLoad(IIKO_NET_SYSTEM_DISCOUNT_ID);
        // An existing record is left untouched, so a rerun does not reset settings that were
        // changed later.
        if (null == entity) {
            dao.save(createIikoNetDiscount());
        }
        // Runs even when the record already existed, so the replication registration is applied on
        // every run of this script.
        if( !isChainOrStandaloneRMS() ) {
            addForcedReplicationClass("DiscountCardType");
        }
    }

    @VisibleForTesting
    static XMLEntity createIikoNetDiscount() {
        XMLEntity discount = XMLEntity.newEntity("DiscountCardType", IIKO_NET_SYSTEM_DISCOUNT_ID);
        discount.createProperty("name").setStringValue("iiko.NET");
        discount.createProperty("shortName").setStringValue("iiko.NET");
        discount.createProperty("isConformationRequired").setBooleanValue(false);
        XMLValue rights = discount.createProperty("rights");
        // allowedRoles here and categoryToPercent below are created without any value set.
        rights.createProperty("allowedRoles");
        rights.createProperty("mustBeConfirmed").setBooleanValue(false);
        rights.createProperty("confirmedBy").makeNull();
        rights.createProperty("forSecondSlidingOnly").setBooleanValue(false);
        discount.createProperty("applyOnlyInPeriod").setBooleanValue(false);
        discount.createProperty("discountPeriod").makeNull();
        discount.createProperty("activated").setBooleanValue(true);
        discount.createProperty("isManual").setBooleanValue(false);
        discount.createProperty("isCard").setBooleanValue(false);
        discount.createProperty("canApplyByCardNumber").setBooleanValue(false);
        discount.createProperty("isAutomatic").setBooleanValue(true);
        discount.createProperty("isCombinable").setBooleanValue(true);
        discount.createProperty("sections").makeNull();
        discount.createProperty("departments").makeNull();
        discount.createProperty("percent").setBigDecimalValue(BigDecimal.ZERO);
        discount.createProperty("comment").setStringValue("iiko.NET system discount");
        discount.createProperty("numOfPrintedDigits").setIntValue(4);
        discount.createProperty("isCategorisedDiscount").setBooleanValue(false);
        discount.createProperty("printDetailedInPrecheque").setBooleanValue(true);
        discount.createProperty("categoryToPercent");
        return discount;
    }
}
