/*
 * Renames the gs1Name property to productFiscalName in every barcode entry of each Product that
 * has a barcodes map; products without barcodes are left untouched.
 */
package resto.db.upgrade.script.v8_0;

import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Переименование свойства штрихкодов продукта "gs1Name" в "productFiscalName"
 */
public class ProductBarcodesRenameGs1NameToProductFiscalNameUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        for (XMLEntity product : getXmlDao().iterateAll("Product")) {
            if (product.containsProperty("barcodes")) {
                Map<XMLValue, XMLValue> barcodesMap = product.getProperty("barcodes").getMapValue();
                for (XMLValue barcode : barcodesMap.values()) {
                    if (barcode.containsProperty("gs1Name")) {
                        barcode.getProperty("gs1Name").rename("productFiscalName");
                        // The whole product is saved after each rename, so a product with several
                        // affected barcodes is written once per renamed barcode.
                        getXmlDao().update(product);
                    }
                }
            }
        }
    }
}
