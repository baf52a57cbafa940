/*
 * Creates or updates thirteen system ProductItemCategory entities. Each uses a predefined id,
 * takes its system name as the code, and has a fixed Russian name and short name. It then gives
 * products that have no item category a default one based on their type. Each category goes
 * through createItemCategory and then saveOrUpdate, keyed by the predefined id. After the product
 * pass, a replicating RMS adds product-related classes and user classes to forced replication.
 * getId replaces the script id with a fixed string.
 */
package resto.db.upgrade.script.v6_2;

import java.util.Optional;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddPredefinedProductItemCategory extends UpgradeScript {
    private static final Logger LOG = Logger.getLogger(AddPredefinedProductItemCategory.class);

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        // Every block reuses the same four locals. The id and code come from the PredefinedGuids
        // constant, while the name and short name are literals.
        Guid categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_GOODS.getId();
        String categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_GOODS.getSystemName();
        String categoryName = "ТОВАР";
        String categoryShortName = "Т";
        XMLEntity category = createItemCategory(categoryId, categoryCode, categoryName, categoryShortName);
        // Each category is written before the product pass, so the goods and service ids assigned
        // below already exist as entities.
        dao.saveOrUpdate(category);

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_EXCISE_GOODS.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_EXCISE_GOODS.getSystemName();
        categoryName = "ПОДАКЦИЗНЫЙ ТОВАР";
        categoryShortName = "АТ";
        category = createItemCategory(categoryId, categoryCode, categoryName, categoryShortName);
        dao.saveOrUpdate(category);

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_WORK.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_WORK.getSystemName();
        categoryName = "РАБОТА";
        categoryShortName = "Р";
        category = createItemCategory(categoryId, categoryCode, categoryName, categoryShortName);
        dao.saveOrUpdate(category);

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_SERVICE.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_SERVICE.getSystemName();
        categoryName = "УСЛУГА";
        categoryShortName = "У";
        category = createItemCategory(categoryId, categoryCode, categoryName, categoryShortName);
        dao.saveOrUpdate(category);

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_GAMBLING_BET.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_GAMBLING_BET.getSystemName();
        categoryName = "СТАВКА АЗАРТНОЙ ИГРЫ";
        categoryShortName = "СА";
        category = createItemCategory(categoryId, categoryCode, categoryName, categoryShortName);
        dao.saveOrUpdate(category);

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_GAMBLE_WIN.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_GAMBLE_WIN.getSystemName();
        categoryName = "ВЫИГРЫШ АЗАРТНОЙ ИГРЫ";
        categoryShortName = "ВА";
        category = createItemCategory(categoryId, categoryCode, categoryName, categoryShortName);
        dao.saveOrUpdate(category);

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_LOTTERY_BET.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_LOTTERY_BET.getSystemName();
        categoryName = "СТАВКА ЛОТЕРЕИ";
        categoryShortName = "СЛ";
        category = createItemCategory(categoryId, categoryCode, categoryName, categoryShortName);
        dao.saveOrUpdate(category);

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_LOTTERY_WIN.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_LOTTERY_WIN.getSystemName();
        categoryName = "ВЫИГРЫШ ЛОТЕРЕИ";
        categoryShortName = "ВЛ";
        category = createItemCategory(categoryId, categoryCode, categoryName, categoryShortName);
        dao.saveOrUpdate(category);

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_RID.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_RID.getSystemName();
        categoryName = "ПРЕДОСТАВЛЕНИЕ РИД";
        categoryShortName = "РИД";
        category = createItemCategory(categoryId, categoryCode, categoryName, categoryShortName);
        dao.saveOrUpdate(category);

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_PAYMENT.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_PAYMENT.getSystemName();
        categoryName = "ПЛАТЕЖ";
        categoryShortName = "П";
        category = createItemCategory(categoryId, categoryCode, categoryName, categoryShortName);
        dao.saveOrUpdate(category);

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_AGENT_FEE.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_AGENT_FEE.getSystemName();
        categoryName = "АГЕНТСКОЕ ВОЗНАГРАЖДЕНИЕ";
        categoryShortName = "АВ";
        category = createItemCategory(categoryId, categoryCode, categoryName, categoryShortName);
        dao.saveOrUpdate(category);

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_COMBINED.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_COMBINED.getSystemName();
        categoryName = "СОСТАВНОЙ ПРЕДМЕТ РАСЧЕТА";
        categoryShortName = "СПР";
        category = createItemCategory(categoryId, categoryCode, categoryName, categoryShortName);
        dao.saveOrUpdate(category);

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_OTHER.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_OTHER.getSystemName();
        categoryName = "ИНОЙ ПРЕДМЕТ РАСЧЕТА";
        categoryShortName = "ИПР";
        category = createItemCategory(categoryId, categoryCode, categoryName, categoryShortName);
        dao.saveOrUpdate(category);

        // Products are iterated one at a time. Each product that receives a default is saved on
        // its own inside the loop.
        Iterable<XMLEntity> products = dao.iterateAll("Product");
        for (XMLEntity product : products) {
            // A type property whose string value is null becomes the empty string here.
            // Optional.of needs getProperty itself to return a non-null value.
            String type = Optional.of(product.getProperty("type"))
                    .map(XMLValue::getStringValue)
                    .orElse("");
            String defaultCategoryId;

            // Examples: DISH or MODIFIER gets the goods category id, and RATE gets the service
            // category id. OUTER and PETROL get no default. An empty or unrecognised type is
            // logged with the product id and also gets no default.
            switch (type) {
                case "GOODS":
                case "DISH":
                case "PREPARED":
                case "MODIFIER":
                    defaultCategoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_GOODS.getId().toString();
                    break;
                case "SERVICE":
                case "RATE":
                    defaultCategoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_SERVICE.getId().toString();
                    break;
                case "OUTER":
                case "PETROL":
                    defaultCategoryId = null;
                    break;
                case "":
                    defaultCategoryId = null;
                    LOG.warn(String.format("Product %s has empty type.", product.getProperty("id").getStringValue()));
                    break;
                default:
                    defaultCategoryId = null;
                    LOG.warn(String.format("Product %s has unknown type: %s", product.getProperty("id").getStringValue(), type));
                    break;
            }

            // Only products whose itemCategory is null are changed. A category set earlier is
            // kept, and a rerun leaves already filled products alone.
            if (defaultCategoryId != null && product.isPropertyNull("itemCategory")) {
                product.getOrCreateProperty("itemCategory").setStringValue(defaultCategoryId);
                dao.saveOrUpdate(product);
            }
        }

        // The forced list goes beyond the three classes written here to groups, allergens, units,
        // cooking places and types, users, stores, departments and source natures. User
        // dependencies are added right before User.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Product");
            addForcedReplicationClass("ProductGroup");
            addForcedReplicationClass("ProductItemCategory");
            addForcedReplicationClass("AllergenGroup");
            addForcedReplicationClass("MeasureUnit");
            addForcedReplicationClass("CookingPlaceType");
            addForcedReplicationClass("CookingType");
            addForcedReplicationUserDependencies();
            addForcedReplicationClass("User");
            addForcedReplicationClass("Store");
            addForcedReplicationClass("Department");
            addForcedReplicationClass("SourceNature");
        }
    }

    /**
     * Builds an unsaved category marked as system. Code, name and shortName are set as string
     * properties on the new entity through getOrCreateProperty.
     */
    private XMLEntity createItemCategory(Guid id, String code, String name, String shortName) {
        XMLEntity result = XMLEntity.newEntity("ProductItemCategory", id);
        result.getOrCreateProperty("code", code);
        result.getOrCreateProperty("name", name);
        result.getOrCreateProperty("shortName", shortName);
        result.getOrCreateProperty("system").setBooleanValue(true);
        return result;
    }

    /**
     * Returns a fixed id that differs from the class name.
     */
    @Override
    @NotNull
    public String getId() {
        return "AddPredefinedProductItemCategory2";
    }
}
