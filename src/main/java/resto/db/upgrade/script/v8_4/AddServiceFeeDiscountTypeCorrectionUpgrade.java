/*
 * Creates the two predefined correction discount types when no entity with their fixed GUID exists
 * yet: the down type is flagged as a discount and the up type is not. Each new
 * ServiceFeeDiscountType is built by createDiscountType with a full set of default properties, a
 * localized name and the next local id, then saved through the XML DAO. The down type is handled
 * before the up type, so when both are missing the down type gets its local id first.
 */
package resto.db.upgrade.script.v8_4;

import java.util.Date;

import resto.db.PredefinedGuids;
import resto.db.upgrade.LocalIdHelper;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

/**
 *
 * Добавляет новые типы скидок для поощрения и взыскания
 *
 */
public class AddServiceFeeDiscountTypeCorrectionUpgrade extends UpgradeScript {

    public AddServiceFeeDiscountTypeCorrectionUpgrade() {
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // Forced replication of the class is registered before any entity is created.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("ServiceFeeDiscountType");
        }

        XMLEntityDao dao = getXmlDao();
        XMLEntity discountType = null;

        // Lookup is by the predefined GUID, so a type already present from an earlier run is found
        // and not created twice.
        discountType = dao.tryLoad(PredefinedGuids.DISCOUNT_TYPE_CORRECTION_DOWN_GUID.getId());
        if (discountType == null) {
            // The discount types are reloaded here rather than reused, so a type saved just above
            // is included when the next id is computed.
            int nextDiscountTypeLocalId =
                    LocalIdHelper.getNextLocalId(loadDiscountTypes(dao));
            dao.save(createDiscountType(nextDiscountTypeLocalId,
                    PredefinedGuids.DISCOUNT_TYPE_CORRECTION_DOWN_GUID, true,
                    RestoDbSetupResources.DbSetup_DiscountType_CorrectionDown));
        }

        discountType = dao.tryLoad(PredefinedGuids.DISCOUNT_TYPE_CORRECTION_UP_GUID.getId());
        if (discountType == null) {
            int nextDiscountTypeLocalId =
                    LocalIdHelper.getNextLocalId(loadDiscountTypes(dao));
            dao.save(createDiscountType(nextDiscountTypeLocalId,
                    PredefinedGuids.DISCOUNT_TYPE_CORRECTION_UP_GUID, false,
                    RestoDbSetupResources.DbSetup_DiscountType_CorrectionUp));
        }
    }

    /**
     * Builds an unsaved ServiceFeeDiscountType entity whose id is the given GUID. It is activated
     * and card-based; it is not manual, automatic, combinable or limited to a period, and has no
     * sections, departments or rights. Its created date is now. isDiscount becomes the discount
     * flag, and the same localized text, with its resource id, is used for both name and
     * shortName.
     */
    private XMLEntity createDiscountType(int localId, PredefinedGuids discountTypeGuid, boolean isDiscount,
            RestoDbSetupResources localizableName) {

        XMLEntity discountType = XMLEntity.newEntity("ServiceFeeDiscountType", discountTypeGuid.getId());
        discountType.createProperty("lastModifyNode").makeNull();
        discountType.createProperty("deleted").setBooleanValue(false);
        discountType.createProperty("modified").makeNull();
        discountType.createProperty("created").setDateValue(new Date());
        discountType.createProperty("deletedDate").makeNull();
        discountType.createProperty("userCreatedId").makeNull();
        discountType.createProperty("userModifiedId").makeNull();
        discountType.createProperty("isConformationRequired").setBooleanValue(false);
        discountType.createProperty("rights").makeNull();
        discountType.createProperty("applyOnlyInPeriod").setBooleanValue(false);
        discountType.createProperty("discountPeriod").makeNull();
        discountType.createProperty("activated").setBooleanValue(true);
        discountType.createProperty("isCard").setBooleanValue(true);
        discountType.createProperty("isManual").setBooleanValue(false);
        discountType.createProperty("canApplyByCardNumber").setBooleanValue(false);
        discountType.createProperty("isAutomatic").setBooleanValue(false);
        discountType.createProperty("matchPeriodForEachDish").setBooleanValue(false);
        discountType.createProperty("isCombinable").setBooleanValue(false);
        discountType.createProperty("sections").makeNull();
        discountType.createProperty("departments").makeNull();
        // true for the down correction and false for the up one, as passed by the calls above.
        discountType.createProperty("discount").setBooleanValue(isDiscount);
        discountType.createOrUpdateLocalizableProperty("name",
                LocalizationUtil.getMessage(localizableName),
                localizableName.getResId());
        discountType.createOrUpdateLocalizableProperty("shortName",
                LocalizationUtil.getMessage(localizableName),
                localizableName.getResId());
        // The caller supplies localId; this method does not check that it is unique.
        discountType.createProperty("localId").setIntValue(localId);

        return discountType;
    }
}
