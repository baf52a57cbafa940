/*
 * Numbers every Product's containers that lack a num value, continuing from the highest numeric
 * num already present. A first pass finds that maximum, and a second pass assigns counter values
 * to containers whose num is missing, null or empty. The product is saved only if something was
 * assigned. A replicating RMS then forces replication of products and six related nomenclature
 * classes.
 */
package resto.db.upgrade.script.v4_2;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

public class AddNumToContainerUpgrade extends UpgradeScript {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {

        XMLEntityDao xmlDao = getXmlDao();

        //Для всех продуктов заполняем номера контейнеров
        for (XMLEntity xmlProduct : xmlDao.loadAll("Product")) {
            upgradeProductContainers(xmlDao, xmlProduct);
        }

        // Для реплицирующего RMS надо поднять принудительную репликацию для всех изменённых объектов.
        if (isReplicatingRMS()) {
            // Репликацию номенклатуры нужно форсировать
            addForcedReplicationClass("Product");
            addForcedReplicationClass("ProductCategory");
            addForcedReplicationClass("SourceNature");
            addForcedReplicationClass("TaxCategory");
            addForcedReplicationClass("AccountingCategory");
            addForcedReplicationClass("MeasureUnit");
            addForcedReplicationClass("CookingPlaceType");
        }
    }

    /**
     * Метод заполняет значение num в контейнерах продукта
     * @param xmlDao - обработчик xml
     * @param xmlProduct - продукт
     */
    private static void upgradeProductContainers(@NotNull XMLEntityDao xmlDao, @NotNull XMLEntity xmlProduct) {
        // Tracks whether any num was set, so that untouched products are not written back.
        boolean changed = false;

        XMLValue xmlContainers = xmlProduct.tryGetProperty("containers");
        if (xmlContainers != null && !xmlContainers.isNull()) {

            // Starts at zero, so on a product with no numeric nums the first assigned value is 1.
            int numCounter = 0;
            //Находим max значение свойства containers[].num и используем его как счетчик
            for(XMLValue xmlContainer : xmlContainers.getCollectionValue()) {

                XMLValue xmlNum = xmlContainer.tryGetProperty("num");
                if(xmlNum != null && !xmlNum.isNull()) {
                    // Only values matching DecimalUtils.PATTERN_NUMBER count toward the maximum;
                    // any other text is ignored in this pass.
                    if( xmlNum.getStringValue() != null && DecimalUtils.PATTERN_NUMBER.matcher(xmlNum.getStringValue()).matches()) {
                        numCounter = Math.max(numCounter, xmlNum.getIntValue());
                    }
                }

            }
            //В контейнерах, которые не имеют установленного свойства containers[].num добавляем его, при этом значение берем из счетчика
            for(XMLValue xmlContainer : xmlContainers.getCollectionValue()) {

                XMLValue xmlNum = xmlContainer.tryGetProperty("num");
                // A num is kept when it exists, is not null and its text is not empty; a null text
                // also counts as kept. Only the remaining containers get numbered. Example: nums
                // 3, empty and missing yield 3, 4 and 5.
                if (xmlNum != null && !xmlNum.isNull() && ((xmlNum.getStringValue() == null) || !xmlNum.getStringValue().isEmpty())) {
                    continue;
                }
                numCounter++;
                xmlNum = xmlContainer.tryCreateProperty("num");

                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Assigning container.num = %d to container %s of product %s",
                            numCounter,
                            xmlContainer.getId(),
                            xmlProduct.getId()));
                }
                // The counter is incremented before use, so each new num differs from every
                // earlier one and from the maximum found.
                xmlNum.setIntValue(numCounter);
                changed = true;
            }

        }

        if (changed) {
            xmlDao.update(xmlProduct);
        }

    }
}
