/*
 * Upgrade step that adds a second rounding service fee, for price per unit, next to the existing
 * rounding-down one, and renames the rounding-down entities. runUpgradeScript first gives every
 * ServiceFee a system property and gives the Corporation singleton a roundPricePerUnitForGuests
 * flag. It then creates a Product service, a ServiceFeeDiscountType and a ServiceFee, each only if
 * its predefined GUID is not found. The fee's serviceByDiscountType entry refers to the discount
 * type and the product by GUID, and both are saved before the fee. Finally it moves the
 * rounding-down discount type, fee and product off generic localization resource ids onto specific
 * ones.
 */
package resto.db.upgrade.script.v6_3;

import static resto.localization.generated.RestoDbSetupResources.DbSetup_DiscountType_RoundingDown;
import static resto.localization.generated.RestoDbSetupResources.DbSetup_DiscountType_RoundingPricePerUnit;
import static resto.localization.generated.RestoDbSetupResources.DbSetup_Product_RoundingDown;
import static resto.localization.generated.RestoDbSetupResources.DbSetup_Product_RoundingPricePerUnit;
import static resto.localization.generated.RestoDbSetupResources.DbSetup_ServiceFee_RoundingDown;
import static resto.localization.generated.RestoDbSetupResources.DbSetup_ServiceFee_RoundingPricePerUnit;

import java.math.BigInteger;
import java.util.Date;
import java.util.Objects;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.LocalIdHelper;
import resto.db.upgrade.ProductCodeHelper;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;

public class AddServiceFeeRoundingPricePerUnit extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        // On a replicating RMS, the product group, product, account, service fee and discount type
        // classes are registered with addForcedReplicationClass before any entity is touched.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("ProductGroup");
            addForcedReplicationClass("Product");
            addForcedReplicationClass("Account");
            addForcedReplicationClass("ServiceFee");
            addForcedReplicationClass("ServiceFeeDiscountType");
        }

        XMLEntityDao dao = getXmlDao();

        // Each existing fee gets a system property whose supplied value is true only for the
        // rounding-down fee, compared by id, and false for all others. Each fee is then written
        // back with update.
        for (XMLEntity serviceFee : dao.loadAll("ServiceFee")) {
            serviceFee.getOrCreateProperty("system",
                    x -> x.setBooleanValue(serviceFee.getId().equals(PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId())));
            dao.update(serviceFee);
        }

        // Corporation is loaded as a singleton and gets roundPricePerUnitForGuests, with false as
        // the supplied value.
        final XMLEntity corporation = dao.loadSingleton("Corporation");
        corporation.getOrCreateProperty("roundPricePerUnitForGuests", x -> x.setBooleanValue(false));
        dao.update(corporation);

        // Each of the three creations below is guarded by a tryLoad on its predefined GUID, so a
        // second run of the script saves no duplicates.
        XMLEntity service = dao.tryLoad(PredefinedGuids.PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID.getId());
        if (service == null) {
            // The main unit is the first not-deleted MeasureUnit whose code property equals "796".
            // If none matches, null is passed on as measureUnitPieces.
            final Guid measureUnitPieces = dao.loadAllNotDeleted("MeasureUnit").stream()
                    .filter(unit -> unit.hasProperty("code") && "796".equals(unit.getProperty("code").getStringValue()))
                    .findFirst()
                    .map(XMLEntity::getId)
                    .orElse(null);

            // The local id comes from LocalIdHelper, while number and fast code are one past the
            // current maxima over existing products. For example, with a highest num of 41 and a
            // highest code of 107, the new product gets num 42 and code 108, formatted by
            // ProductCodeHelper.
            int nextProductLocalId = LocalIdHelper.getNextLocalId(dao, "Product");
            BigInteger maxProductNum = ProductCodeHelper.getProductTreeEntityMaxNum(dao, "Product");
            BigInteger maxCode = ProductCodeHelper.getProductTreeEntityMaxCode(dao);

            dao.save(createDiscountService(measureUnitPieces, nextProductLocalId,
                    maxProductNum.add(BigInteger.ONE), maxCode.add(BigInteger.ONE)));
        }

        XMLEntity discountType = dao.tryLoad(PredefinedGuids.DISCOUNT_TYPE_ROUNDING_PRICE_PER_UNIT_GUID.getId());
        if (discountType == null) {
            // Here the next local id is computed over the entities returned by loadDiscountTypes,
            // not over a class name as for products and fees.
            int nextDiscountTypeLocalId = LocalIdHelper.getNextLocalId(loadDiscountTypes(dao));
            dao.save(createDiscountType(nextDiscountTypeLocalId));
        }

        XMLEntity serviceFee = dao.tryLoad(PredefinedGuids.SERVICE_FEE_ROUNDING_PRICE_PER_UNIT_GUID.getId());
        if (serviceFee == null) {
            int nextServiceFeeLocalId = LocalIdHelper.getNextLocalId(dao, "ServiceFee");

            // The new fee posts to the discountsAccount of the CafeSetup chart of accounts. If
            // that GUID is null, requireNonNull throws with a message that prints the chart, and
            // the upgrade stops before the fee is saved.
            final XMLValue chartOfAccounts = dao.loadSingleton("CafeSetup").getProperty("chartOfAccounts");
            final Guid discountAccount = Objects.requireNonNull(chartOfAccounts.getProperty("discountsAccount").getGuidValue(),
                    () -> String.format("discountsAccount not found in %s", chartOfAccounts));
            dao.save(createServiceFee(discountAccount, nextServiceFeeLocalId));
        }

        // On an existing rounding-down discount type, name and shortName are moved off the shared
        // DbSetup_ServiceFee_DiscountTypeName resource. Each resource id is replaced only while it
        // still holds that old id. customValue is rewritten with the localized rounding-down text
        // only when currentResourceId held it, so an entity with a different current id keeps its
        // text.
        discountType = dao.tryLoad(PredefinedGuids.DISCOUNT_TYPE_ROUNDING_DOWN_GUID.getId());
        if (discountType != null) {
            XMLValue localizableProperty = discountType.getOrCreateProperty("name");
            XMLValue defaultResourceId = localizableProperty.getOrCreateProperty("defaultResourceId");
            if ("DbSetup_ServiceFee_DiscountTypeName".equals(defaultResourceId.getStringValue())) {
                defaultResourceId.setStringValue(DbSetup_DiscountType_RoundingDown.getResId());
            }
            XMLValue currentResourceId = localizableProperty.getOrCreateProperty("currentResourceId");
            if ("DbSetup_ServiceFee_DiscountTypeName".equals(currentResourceId.getStringValue())) {
                currentResourceId.setStringValue(DbSetup_DiscountType_RoundingDown.getResId());
                XMLValue customValue = localizableProperty.getOrCreateProperty("customValue");
                customValue.setStringValue(LocalizationUtil.getMessage(DbSetup_DiscountType_RoundingDown));
            }

            localizableProperty = discountType.getOrCreateProperty("shortName");
            defaultResourceId = localizableProperty.getOrCreateProperty("defaultResourceId");
            if ("DbSetup_ServiceFee_DiscountTypeName".equals(defaultResourceId.getStringValue())) {
                defaultResourceId.setStringValue(DbSetup_DiscountType_RoundingDown.getResId());
            }
            currentResourceId = localizableProperty.getOrCreateProperty("currentResourceId");
            if ("DbSetup_ServiceFee_DiscountTypeName".equals(currentResourceId.getStringValue())) {
                currentResourceId.setStringValue(DbSetup_DiscountType_RoundingDown.getResId());
                XMLValue customValue = localizableProperty.getOrCreateProperty("customValue");
                customValue.setStringValue(LocalizationUtil.getMessage(DbSetup_DiscountType_RoundingDown));
            }

            dao.update(discountType);
        }

        // The rounding-down fee's name gets the same treatment, moving off
        // DbSetup_ServiceFee_Name. Only name is handled for the fee, with no shortName.
        serviceFee = dao.tryLoad(PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId());
        if (serviceFee != null) {
            XMLValue localizableProperty = serviceFee.getOrCreateProperty("name");
            XMLValue defaultResourceId = localizableProperty.getOrCreateProperty("defaultResourceId");
            if ("DbSetup_ServiceFee_Name".equals(defaultResourceId.getStringValue())) {
                defaultResourceId.setStringValue(DbSetup_ServiceFee_RoundingDown.getResId());
            }
            XMLValue currentResourceId = localizableProperty.getOrCreateProperty("currentResourceId");
            if ("DbSetup_ServiceFee_Name".equals(currentResourceId.getStringValue())) {
                currentResourceId.setStringValue(DbSetup_ServiceFee_RoundingDown.getResId());
                XMLValue customValue = localizableProperty.getOrCreateProperty("customValue");
                customValue.setStringValue(LocalizationUtil.getMessage(DbSetup_ServiceFee_RoundingDown));
            }
            dao.update(serviceFee);
        }

        // Likewise, the rounding-down product's name moves off
        // DbSetup_ServiceFee_DiscountServiceName onto the product-specific rounding-down resource.
        service = dao.tryLoad(PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId());
        if (service != null) {
            XMLValue localizableProperty = service.getOrCreateProperty("name");
            XMLValue defaultResourceId = localizableProperty.getOrCreateProperty("defaultResourceId");
            if ("DbSetup_ServiceFee_DiscountServiceName".equals(defaultResourceId.getStringValue())) {
                defaultResourceId.setStringValue(DbSetup_Product_RoundingDown.getResId());
            }
            XMLValue currentResourceId = localizableProperty.getOrCreateProperty("currentResourceId");
            if ("DbSetup_ServiceFee_DiscountServiceName".equals(currentResourceId.getStringValue())) {
                currentResourceId.setStringValue(DbSetup_Product_RoundingDown.getResId());
                XMLValue customValue = localizableProperty.getOrCreateProperty("customValue");
                customValue.setStringValue(LocalizationUtil.getMessage(DbSetup_Product_RoundingDown));
            }
            dao.update(service);
        }
    }

    /**
     * Builds, without saving, the price-per-unit Product under its predefined GUID. It is a
     * SERVICE in the discount service group, purchasable from the cash desk, with created set to
     * now and the modification fields null. measureUnitPieces may be null. num and code arrive
     * already incremented and are only formatted here.
     */
    private XMLEntity createDiscountService(final Guid measureUnitPieces,
                                            final int localId,
                                            final BigInteger num,
                                            final BigInteger code) {
        XMLEntity service = XMLEntity.newEntity("Product", PredefinedGuids.PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID.getId());
        service.createProperty("lastModifyNode").makeNull();
        service.createProperty("deleted").setBooleanValue(false);
        service.createProperty("modified").makeNull();
        service.createProperty("created").setDateValue(new Date());
        service.createProperty("deletedDate").makeNull();
        service.createProperty("userCreatedId").makeNull();
        service.createProperty("userModifiedId").makeNull();
        service.createOrUpdateLocalizableProperty("name", LocalizationUtil.getMessage(DbSetup_Product_RoundingPricePerUnit),
                DbSetup_Product_RoundingPricePerUnit.getResId());
        service.createProperty("type").setStringValue("SERVICE");
        service.createProperty("mainUnit").setGuidValue(measureUnitPieces);
        service.createProperty("canBuyFromCashdesk").setBooleanValue(true);
        service.createProperty("parent").setGuidValue(PredefinedGuids.DISCOUNT_SERVICE_GROUP_GUID.getId());
        service.createProperty("localId").setIntValue(localId);
        service.createProperty("num").setStringValue(ProductCodeHelper.formatProductNum(num));
        service.createProperty("code").setStringValue(ProductCodeHelper.formatFastCode(code));
        return service;
    }

    /**
     * Builds an unsaved ServiceFeeDiscountType under the predefined price-per-unit GUID. It is
     * activated and marked as card and discount, but not manual, automatic, combinable or limited
     * to a period. It has no rights, sections or departments. name and shortName are both set from
     * the same localized message and resource id.
     */
    private XMLEntity createDiscountType(int localId) {

        XMLEntity discountType =
                XMLEntity.newEntity("ServiceFeeDiscountType", PredefinedGuids.DISCOUNT_TYPE_ROUNDING_PRICE_PER_UNIT_GUID.getId());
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
        discountType.createProperty("discount").setBooleanValue(true);
        discountType.createOrUpdateLocalizableProperty("name", LocalizationUtil.getMessage(DbSetup_DiscountType_RoundingPricePerUnit),
                DbSetup_DiscountType_RoundingPricePerUnit.getResId());
        discountType.createOrUpdateLocalizableProperty("shortName", LocalizationUtil.getMessage(DbSetup_DiscountType_RoundingPricePerUnit),
                DbSetup_DiscountType_RoundingPricePerUnit.getResId());
        discountType.createProperty("localId").setIntValue(localId);
        return discountType;
    }

    /**
     * Builds the unsaved price-per-unit ServiceFee, posting to discountAccount. Unlike the product
     * and the discount type, it sets modified to the current time as well as created. It is marked
     * system, as the rounding-down fee is in runUpgradeScript.
     */
    private XMLEntity createServiceFee(
            final Guid discountAccount,
            final int nextServiceFeeLocalId) {
        XMLEntity serviceFee = XMLEntity.newEntity("ServiceFee", PredefinedGuids.SERVICE_FEE_ROUNDING_PRICE_PER_UNIT_GUID.getId());
        serviceFee.createProperty("lastModifyNode").makeNull();
        serviceFee.createProperty("deleted").setBooleanValue(false);
        serviceFee.createProperty("modified").setDateValue(new Date());
        serviceFee.createProperty("created").setDateValue(new Date());
        serviceFee.createProperty("deletedDate").makeNull();
        serviceFee.createProperty("userCreatedId").makeNull();
        serviceFee.createProperty("userModifiedId").makeNull();
        serviceFee.createProperty("localId").setIntValue(nextServiceFeeLocalId);
        serviceFee.createOrUpdateLocalizableProperty("name", LocalizationUtil.getMessage(DbSetup_ServiceFee_RoundingPricePerUnit),
                DbSetup_ServiceFee_RoundingPricePerUnit.getResId());
        serviceFee.createProperty("system").setBooleanValue(true);
        serviceFee.createProperty("account").setGuidValue(discountAccount);
        serviceFee.createProperty("strategy").setStringValue("ROUNDING_PRICE_PER_UNIT");

        // serviceByDiscountType holds one entry. Key k references the new discount type and value
        // v the new product, each by predefined GUID and entity class name; runUpgradeScript saves
        // both before this fee.
        XMLValue serviceByDiscountType = serviceFee.getOrCreateProperty("serviceByDiscountType");
        XMLValue key = serviceByDiscountType.createProperty("k");

        key.setReferenceValue(PredefinedGuids.DISCOUNT_TYPE_ROUNDING_PRICE_PER_UNIT_GUID.getId(), "ServiceFeeDiscountType");
        XMLValue value = serviceByDiscountType.createProperty("v");
        value.setReferenceValue(PredefinedGuids.PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID.getId(), "Product");
        return serviceFee;
    }

}
