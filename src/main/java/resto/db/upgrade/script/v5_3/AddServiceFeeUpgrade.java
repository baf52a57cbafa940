/*
 * Adds service-fee support by creating four linked entities under predefined GUIDs: a
 * ROUNDING_DOWN ServiceFee, a product group, a SERVICE product inside that group, and a
 * ServiceFeeDiscountType. runUpgradeScript first gathers prerequisites: the discounts account from
 * the chart of accounts, the measure unit with code "796", and the next local ids. It then loads
 * each entity by its GUID and builds and saves it only when it is absent, so a rerun leaves
 * existing entities as they are. Finally it registers replication classes according to the RMS
 * mode and writes roundCostForGuests on Corporation.
 */
package resto.db.upgrade.script.v5_3;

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
import resto.localization.generated.RestoDbSetupResources;

/**
 * Добавляем поддержку для сервисного сбора:
 * <ul>
 * <li>ServiceFee</li>
 * <li>ServiceFeeDiscountType</li>
 * </ul>
 */
public class AddServiceFeeUpgrade extends UpgradeScript
{

    @Override
    public void runUpgradeScript() throws Exception
    {
        final XMLEntityDao dao = getXmlDao();

        // Получаем нужные данные для дальнейшего создания
        final XMLValue chartOfAccounts = dao.loadSingleton("CafeSetup")
            .getProperty("chartOfAccounts");
        // Fails fast with a message that names the chart of accounts when discountsAccount has no
        // GUID, before anything is saved.
        final Guid discountAccount = Objects.requireNonNull(
            chartOfAccounts.getProperty("discountsAccount").getGuidValue(),
            () -> String.format("discountsAccount not found in %s", chartOfAccounts));

        // Takes the first not-deleted MeasureUnit whose code is "796"; Optional.get throws
        // NoSuchElementException if there is none, which aborts the script before any save.
        final Guid measureUnitPieces = dao.loadAllNotDeleted("MeasureUnit")
            .stream()
            .filter(unit -> unit.hasProperty("code") && "796".equals(unit.getProperty("code").getStringValue()))
            .findFirst()
            .get()
            .getId();

        // All three local ids are computed up front, before this method saves anything, so each
        // one reflects the data as it stood when the script started.
        final int nextProductGroupLocalId = LocalIdHelper.getNextLocalId(dao, "ProductGroup");
        final int nextProductLocalId = LocalIdHelper.getNextLocalId(dao, "Product");
        // Discount-type ids come from the list returned by the inherited loadDiscountTypes rather
        // than from a class name like the two calls above.
        final int nextDiscountTypeLocalId = LocalIdHelper.getNextLocalId(loadDiscountTypes(dao));

        // создаем услугу сервисный сбор
        XMLEntity serviceFee = dao.tryLoad(PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId());

        // The fee points at the product and the discount type only by their predefined GUIDs, so
        // it can be saved before those entities are created further down.
        if (serviceFee == null)
        {
            serviceFee = createServiceFee(discountAccount);
            dao.save(serviceFee);
        }

        XMLEntity serviceGroup = dao.tryLoad(PredefinedGuids.DISCOUNT_SERVICE_GROUP_GUID.getId());

        if (serviceGroup == null)
        {
            // The group's num is the largest existing ProductGroup num plus one, and its code is
            // the largest product-tree code plus one. For example, maxima of 41 and 1000 give num
            // 42 and code 1001, which are then formatted by ProductCodeHelper.
            final BigInteger maxProductGroupNum = ProductCodeHelper.getProductTreeEntityMaxNum(dao, "ProductGroup");
            final BigInteger maxCode = ProductCodeHelper.getProductTreeEntityMaxCode(dao);
            serviceGroup = createDiscountServiceGroup(
                nextProductGroupLocalId,
                maxProductGroupNum.add(BigInteger.ONE),
                maxCode.add(BigInteger.ONE)
            );
            dao.save(serviceGroup);
        }

        XMLEntity service = dao.tryLoad(PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId());

        if (service == null)
        {
            // Both maxima are read again here, after the group step may have saved, rather than
            // reused from that step; num is taken over Product only.
            final BigInteger maxProductNum = ProductCodeHelper.getProductTreeEntityMaxNum(dao, "Product");
            final BigInteger maxCode = ProductCodeHelper.getProductTreeEntityMaxCode(dao);
            service = createDiscountService(
                measureUnitPieces,
                nextProductLocalId,
                maxProductNum.add(BigInteger.ONE),
                maxCode.add(BigInteger.ONE)
            );
            dao.save(service);
        }

        XMLEntity discountType = dao.tryLoad(PredefinedGuids.DISCOUNT_TYPE_ROUNDING_DOWN_GUID.getId());

        if (discountType == null)
        {
            discountType = createDiscountType(nextDiscountTypeLocalId);
            dao.save(discountType);
        }

        // When the inherited isChainOrStandaloneRMS check is false, every class this script may
        // have touched is registered through addForcedReplicationClass.
        if (!isChainOrStandaloneRMS())
        {
            addForcedReplicationClass("ServiceFee");
            addForcedReplicationClass("ProductGroup");
            addForcedReplicationClass("Product");
            addForcedReplicationClass("Account");
            addForcedReplicationClass("ServiceFeeDiscountType");
        }

        final XMLEntity corporation = dao.loadSingleton("Corporation");
        // This runs on every pass and sets the flag to false even when the property already
        // exists, whether or not any entity above was created.
        corporation.tryCreateProperty("roundCostForGuests").setBooleanValue(false);
        dao.update(corporation);

        // Corporation is registered for replication only when isReplicatingRMS is true, which is a
        // separate check from the one guarding the five classes above.
        if (isReplicatingRMS())
            addForcedReplicationClass("Corporation");
    }

    /**
     * Builds the fee with a fixed localId of 1 instead of a computed one. It links the service
     * product, the discount type and the given account, and uses the ROUNDING_DOWN strategy.
     */
    private static XMLEntity createServiceFee(Guid discountAccount)
    {
        final XMLEntity result = XMLEntity.newEntity("ServiceFee", PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId());

        result.createProperty("revision").setIntValue(0);
        result.createProperty("lastModifyNode").makeNull();
        result.createProperty("deleted").setBooleanValue(false);
        result.createProperty("modified").makeNull();
        result.createProperty("created").setDateValue(new Date());
        result.createProperty("deletedDate").makeNull();
        result.createProperty("userCreatedId").makeNull();
        result.createProperty("userModifiedId").makeNull();
        result.createProperty("localId").setIntValue(1);

        result.createOrUpdateLocalizableProperty("name", LocalizationUtil.getMessage(
            RestoDbSetupResources.DbSetup_ServiceFee_RoundingDown), null);

        result.createProperty("service").setGuidValue(PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId());
        result.createProperty("account").setGuidValue(discountAccount);
        result.createProperty("strategy").setStringValue("ROUNDING_DOWN");
        result.createProperty("discountType").setGuidValue(PredefinedGuids.DISCOUNT_TYPE_ROUNDING_DOWN_GUID.getId());

        return result;
    }

    /**
     * Builds a PRODUCTS-type group under DISCOUNT_SERVICE_GROUP_GUID. Its num is formatted with
     * formatGroupNum and its code with formatFastCode.
     */
    private static XMLEntity createDiscountServiceGroup(int localId, BigInteger num, BigInteger code)
    {
        final XMLEntity result = XMLEntity.newEntity("ProductGroup",
            PredefinedGuids.DISCOUNT_SERVICE_GROUP_GUID.getId());

        result.createProperty("revision").setIntValue(0);
        result.createProperty("lastModifyNode").makeNull();
        result.createProperty("deleted").setBooleanValue(false);
        result.createProperty("modified").makeNull();
        result.createProperty("created").setDateValue(new Date());
        result.createProperty("deletedDate").makeNull();
        result.createProperty("userCreatedId").makeNull();
        result.createProperty("userModifiedId").makeNull();

        result.createOrUpdateLocalizableProperty("name", LocalizationUtil.getMessage(
            RestoDbSetupResources.DbSetup_ServiceFee_DiscountServiceGroupName), null);
        result.createProperty("type").setStringValue("PRODUCTS");
        result.createProperty("localId").setIntValue(localId);
        result.createProperty("num").setStringValue(ProductCodeHelper.formatGroupNum(num));
        result.createProperty("code").setStringValue(ProductCodeHelper.formatFastCode(code));

        return result;
    }

    /**
     * Builds a SERVICE product measured in the pieces unit, with its parent set to
     * DISCOUNT_SERVICE_GROUP_GUID so that it sits in the group created above. Its num is formatted
     * with formatProductNum.
     */
    private static XMLEntity createDiscountService(
        Guid measureUnitPieces, int localId, BigInteger num, BigInteger code)
    {
        final XMLEntity result = XMLEntity.newEntity("Product", PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId());

        result.createProperty("revision").setIntValue(0);
        result.createProperty("lastModifyNode").makeNull();
        result.createProperty("deleted").setBooleanValue(false);
        result.createProperty("modified").makeNull();
        result.createProperty("created").setDateValue(new Date());
        result.createProperty("deletedDate").makeNull();
        result.createProperty("userCreatedId").makeNull();
        result.createProperty("userModifiedId").makeNull();

        result.createOrUpdateLocalizableProperty("name", LocalizationUtil.getMessage(
            RestoDbSetupResources.DbSetup_Product_RoundingDown), null);
        result.createProperty("type").setStringValue("SERVICE");
        result.createProperty("mainUnit").setGuidValue(measureUnitPieces);
        result.createProperty("canBuyFromCashdesk").setBooleanValue(true);
        result.createProperty("parent").setGuidValue(PredefinedGuids.DISCOUNT_SERVICE_GROUP_GUID.getId());
        result.createProperty("localId").setIntValue(localId);
        result.createProperty("num").setStringValue(ProductCodeHelper.formatProductNum(num));
        result.createProperty("code").setStringValue(ProductCodeHelper.formatFastCode(code));

        return result;
    }

    /**
     * Builds an activated, non-manual, non-automatic, non-combinable card discount type with no
     * period restriction. The same localized text is used for both name and shortName.
     */
    private static XMLEntity createDiscountType(int localId)
    {
        final XMLEntity result = XMLEntity.newEntity("ServiceFeeDiscountType",
            PredefinedGuids.DISCOUNT_TYPE_ROUNDING_DOWN_GUID.getId());

        result.createProperty("revision").setIntValue(0);
        result.createProperty("lastModifyNode").makeNull();
        result.createProperty("deleted").setBooleanValue(false);
        result.createProperty("modified").makeNull();
        result.createProperty("created").setDateValue(new Date());
        result.createProperty("deletedDate").makeNull();
        result.createProperty("userCreatedId").makeNull();
        result.createProperty("userModifiedId").makeNull();

        result.createProperty("isConformationRequired").setBooleanValue(false);
        result.createProperty("rights").makeNull(); // NULL THIS PROPERTY !
        result.createProperty("applyOnlyInPeriod").setBooleanValue(false);
        result.createProperty("discountPeriod").makeNull();
        result.createProperty("activated").setBooleanValue(true);
        result.createProperty("isCard").setBooleanValue(true);
        result.createProperty("isManual").setBooleanValue(false);
        result.createProperty("canApplyByCardNumber").setBooleanValue(false);
        result.createProperty("isAutomatic").setBooleanValue(false);
        result.createProperty("matchPeriodForEachDish").setBooleanValue(false);
        result.createProperty("isCombinable").setBooleanValue(false);
        result.createProperty("sections").makeNull(); // NULL THIS PROPERTY !
        result.createProperty("departments").makeNull(); // NULL THIS PROPERTY !
        result.createProperty("discount").setBooleanValue(true);

        result.createOrUpdateLocalizableProperty("name", LocalizationUtil.getMessage(
            RestoDbSetupResources.DbSetup_DiscountType_RoundingDown), null);
        result.createOrUpdateLocalizableProperty("shortName", LocalizationUtil.getMessage(
            RestoDbSetupResources.DbSetup_DiscountType_RoundingDown), null);

        result.createProperty("localId").setIntValue(localId);

        return result;
    }

}
