/*
 * Replaces the numeric nds VAT value on each Product and ProductGroup with a taxCategory
 * reference. Entities whose nds is null or zero get a null reference. Matching categories are
 * searched only in the in-memory taxCategories list, which starts empty and grows with each
 * category this script creates. So the first product with a given percent creates the category,
 * and later products reuse it.
 */
package resto.db.upgrade.script.v3_6;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

public class CreateTaxCategoryUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        List<XMLEntity> productTreeEntities = getXmlDao().loadAll("Product", "ProductGroup");

        for (XMLEntity product : productTreeEntities) {
            XMLValue ndsValue = product.tryGetProperty("nds");
            // Entities without an nds property are skipped and not saved. The nds property itself
            // is kept.
            if (ndsValue != null) {
                BigDecimal nds = ndsValue.getBigDecimalValue();

                if (DecimalUtils.isNullOrZero(nds)) {
                    // createProperty followed by makeNull writes an explicit null reference.
                    product.createProperty("taxCategory").makeNull();

                    logProductUpdate(product, nds, null);
                } else {
                    // Example: two products with nds 18. The first finds nothing in the list and
                    // creates a category. The second matches that category and gets the same GUID.
                    Guid taxCategoryId = findOrCreateTaxCategory(nds);
                    product.createProperty("taxCategory").setGuidValue(taxCategoryId);

                    logProductUpdate(product, nds, taxCategoryId);
                }

                // Saved in both branches, after taxCategory has been set.
                getXmlDao().update(product);
            }
        }
    }

    /*
        Проходимся  по всем TaxCategory в поисках категории с нужным процентом,
        если такой не оказалось, помещаем новую категорию с именем vatPercent в БД
     */
    private Guid findOrCreateTaxCategory(@NotNull BigDecimal vatPercent) {
        // When several categories match the percent, the earliest created one wins.
        // isAfter(chosen, candidate) is true when the candidate is older, and in that case the
        // candidate replaces the chosen category.
        XMLEntity chosenTaxCategory = null;
        for (XMLEntity taxCategory : taxCategories) {
            BigDecimal categoryVatPercent = taxCategory.getProperty("vatPercent").getBigDecimalValue();
            if (DecimalUtils.areEqual(vatPercent, categoryVatPercent)) {
                if (chosenTaxCategory == null) {
                    chosenTaxCategory = taxCategory;
                }
                else {
                    Date chosenCategoryDate = chosenTaxCategory.getProperty("created").getDateValue();
                    Date taxCategoryDate = taxCategory.getProperty("created").getDateValue();
                    if (DateUtils.isAfter(chosenCategoryDate, taxCategoryDate)) {
                        chosenTaxCategory = taxCategory;
                    }
                }
            }
        }

        if (chosenTaxCategory == null) {
            // создаем налоговую категорию с процентом vatPercent
            Guid taxId = Guid.named("TaxCategory_" + vatPercent);

            LOG.info.format("Creating new TaxCategory[%s] for VAT value %.2f", taxId, vatPercent);

            chosenTaxCategory = XMLEntity.newEntity("TaxCategory", taxId);

            // stripTrailingZeros followed by toPlainString avoids both trailing zeros and exponent
            // notation. For example, 20.00 becomes 2E+1 and prints as "20%", and 10.50 prints as
            // "10.5%".
            String taxName = vatPercent.stripTrailingZeros().toPlainString() + "%";
            chosenTaxCategory.createProperty("name").setStringValue(taxName);
            chosenTaxCategory.createProperty("vatPercent").setBigDecimalValue(vatPercent);
            chosenTaxCategory.createProperty("created").setDateValue(new Date());

            getXmlDao().save(chosenTaxCategory);
            // Added to the list so that later entities with an equal percent find this category
            // instead of creating another one.
            taxCategories.add(chosenTaxCategory);
        }

        return chosenTaxCategory.getId();
    }

    private void logProductUpdate(@NotNull XMLEntity product, @Nullable BigDecimal vatPercent, @Nullable Guid taxId) {
        // Zero or null VAT entries pass a null taxId, so they are never logged here.
        if (LOG.isDebugEnabled() && taxId != null) {
            LOG.debug.format("Entry %s[%s] ''%s'' VAT value %.2f replaced with TaxCategory[%s]", product.getConcreteClassName(), product.getId(),
                    product.tryGetProperty("name"), vatPercent, taxId);
        }
    }

    private static final RestoLogger LOG = RestoLogger.getLogger();

    //временное хранилище налоговых категорий
    private Collection<XMLEntity> taxCategories = new ArrayList<>();
}
