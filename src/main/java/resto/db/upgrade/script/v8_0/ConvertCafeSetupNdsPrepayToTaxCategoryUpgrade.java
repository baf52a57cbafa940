/*
 * Replaces the numeric prepayment VAT rate in the CafeSetup singleton with a reference to a
 * TaxCategory. Existing not-deleted categories are loaded once into a map keyed by vatPercent with
 * trailing zeros stripped, keeping the oldest per rate. The rate is looked up there, and a new
 * category is created and saved when none matches, while a null or zero rate yields a null
 * reference. The old prepayNds property is removed and CafeSetup saved; a present
 * prepayTaxCategory makes the script return early, so a rerun changes nothing.
 */
package resto.db.upgrade.script.v8_0;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Upgrade, конвертирующий CafeSetup.prepayNds -> CafeSetup.prepayTaxCategory.
 * <p/>
 * Ставка НДС для предоплат хранилась в настройках в виде числа. Новые настройки хранят ссылку на TaxCategory.
 */
public class ConvertCafeSetupNdsPrepayToTaxCategoryUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity cafeSetup = dao.tryLoadSingleton("CafeSetup");
        if (cafeSetup == null) return;

        // Проверяем что еще не было запуска этого скрипта
        XMLValue prepayTaxCategoryProperty = cafeSetup.tryGetProperty("prepayTaxCategory");
        if (prepayTaxCategoryProperty != null) return;

        // Загружаем все TaxCategory однократно
        Map<BigDecimal, XMLEntity> taxCategories = loadTaxCategories();

        // Создаем новое значение CafeSetup.prepayTaxCategory и удаляем старое prepayNds
        XMLValue prepayNdsProperty = cafeSetup.tryGetProperty("prepayNds");

        prepayTaxCategoryProperty = cafeSetup.createProperty("prepayTaxCategory");
        // A missing prepayNds and a null or zero one both end as an explicit null reference rather
        // than an absent property.
        if (prepayNdsProperty == null){
            prepayTaxCategoryProperty.makeNull();
        } else {
            BigDecimal prepayNdsRaw = prepayNdsProperty.getBigDecimalValue();
            if (DecimalUtils.isNullOrZero(prepayNdsRaw)) {
                prepayTaxCategoryProperty.makeNull();
            } else {
                // BigDecimal equality counts scale, so 18.00 and 18 would be different map keys;
                // stripping both sides makes them match.
                BigDecimal prepayNdsStripped = DecimalUtils.stripTrailingZeros(prepayNdsRaw);
                XMLEntity taxCategoryXml = taxCategories.get(prepayNdsStripped);
                if (taxCategoryXml == null) {
                    // The raw value, not the stripped one, is passed on and becomes the new
                    // category's vatPercent.
                    taxCategoryXml = createNewTaxCategory(prepayNdsRaw);
                }

                Guid newCategoryId = taxCategoryXml.getId();
                prepayTaxCategoryProperty.setGuidValue(newCategoryId);
                // The rate is logged with two decimals, so 18 shows as 18.00, and the logged name
                // may be null.
                LOG.info.format("CafeSetup.prepayNds value %.2f was changed to TaxCategory[%s] '%s'",
                                prepayNdsRaw,
                                newCategoryId,
                                getTaxCategoryName(taxCategoryXml));
        }

        // This line is reached only when prepayNds existed, because it sits inside the outer else.
        prepayNdsProperty.deleteFromParent();
    }

        // Reached whenever CafeSetup loaded and prepayTaxCategory was absent, so the new property
        // is saved even when it is null.
        dao.update(cafeSetup);
    }

    /** Загружаем все неудалённые TaxCategory и убираем дубликаты, выбирая самые старые версии */
    @NotNull
    private Map<BigDecimal, XMLEntity> loadTaxCategories() {
        Map<BigDecimal, XMLEntity> taxCategories = new HashMap<>();

        for (XMLEntity newTaxCategory : getXmlDao().loadAllNotDeleted("TaxCategory")) {
            // Убираем дубликаты: всегда выбираем самое старое значение
            BigDecimal vatPercentRaw = newTaxCategory.getProperty("vatPercent").getBigDecimalValue();
            // A null vatPercent becomes a null key, which HashMap accepts, so categories without a
            // rate are also deduplicated together.
            BigDecimal vatPercentStripped = vatPercentRaw == null ? null : DecimalUtils.stripTrailingZeros(vatPercentRaw);
            if (taxCategories.containsKey(vatPercentStripped)) {
                XMLEntity oldTaxCategory = taxCategories.get(vatPercentStripped);
                Date oldCategoryDate = oldTaxCategory.tryGetPropertyValue("created", value -> value.getDateValue());
                Date newCategoryDate = newTaxCategory.tryGetPropertyValue("created", value -> value.getDateValue());
                // Берем самую старую версию. Если обе даты создания не заданы, то сравним сами Guid
                if (DateUtils.isBefore(newCategoryDate, oldCategoryDate) || newCategoryDate == null && oldCategoryDate == null && newTaxCategory.getId().compareTo(oldTaxCategory.getId()) < 0) {
                    taxCategories.put(vatPercentStripped, newTaxCategory);
                }
            } else {
                taxCategories.put(vatPercentStripped, newTaxCategory);
            }
        }

            return taxCategories;
        }

    private XMLEntity createNewTaxCategory(@NotNull BigDecimal prepayNdsRaw) {
        // Создаем новую ставку TaxCategory
        Guid taxCategoryId = Guid.named("TaxCategory_" + prepayNdsRaw);
        XMLEntity existingTaxCategory = getXmlDao().tryLoad("TaxCategory", taxCategoryId);
        // When an entity already uses that id, it is logged and Guid.next() supplies the id
        // instead.
        if (existingTaxCategory != null) {
            LOG.warn.format("Id is already used: %s in %s[%s], '%s'",
                            taxCategoryId,
                            existingTaxCategory.getConcreteClassName(),
                            taxCategoryId,
                            getTaxCategoryName(existingTaxCategory));
            taxCategoryId = Guid.next();
        }
        XMLEntity taxCategory = XMLEntity.newEntity("TaxCategory", taxCategoryId);
        // The display name drops trailing zeros, so 18.00 becomes "18%".
        String taxCategoryName = prepayNdsRaw.stripTrailingZeros().toPlainString() + "%";
        taxCategory.createOrUpdateLocalizableProperty("name", taxCategoryName, null);
        taxCategory.createProperty("vatPercent").setBigDecimalValue(prepayNdsRaw);
        // Setting created to now makes this category the newest for its rate in any later
        // duplicate check in loadTaxCategories.
        taxCategory.createProperty("created").setDateValue(new Date());
        getXmlDao().save(taxCategory);
        LOG.info.format("Created new TaxCategory for VAT value %.2f: %s[%s], '%s'",
                        prepayNdsRaw,
                        taxCategory.getConcreteClassName(),
                        taxCategoryId,
                        taxCategoryName);
        return taxCategory;
    }

    /**
     * Returns the customValue string of the name property, or null when name or customValue is
     * absent or null; its result only fills log messages.
     */
    @Nullable
    private String getTaxCategoryName(XMLEntity taxCategoryXml) {
        String name = null;

        XMLValue nameXml = taxCategoryXml.tryGetProperty("name");
        if (nameXml != null && !nameXml.isNull()) {
            XMLValue customValueXml = nameXml.tryGetProperty("customValue");
            if (customValueXml!=null && !customValueXml.isNull()) {
                name = customValueXml.getStringValue();
            }
        }
        return name;
    }

}
