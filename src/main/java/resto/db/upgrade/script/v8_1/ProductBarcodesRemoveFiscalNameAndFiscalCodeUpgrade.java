/*
 * Removes productFiscalName and productFiscalCode from every barcode entry of each Product that
 * has a barcodes map. A product is saved only when at least one of these properties was actually
 * removed.
 */
package resto.db.upgrade.script.v8_1;

import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class ProductBarcodesRemoveFiscalNameAndFiscalCodeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        for (XMLEntity product : getXmlDao().iterateAll("Product")) {
            if (product.containsProperty("barcodes")) {
                boolean updated = false;
                Map<XMLValue, XMLValue> barcodesMap = product.getProperty("barcodes").getMapValue();
                for (XMLValue barcode : barcodesMap.values()) {
                    // Two separate ifs make both deletions run for every barcode. A combined
                    // short-circuit condition would skip the second deletion once the first one
                    // succeeded.
                    if (barcode.tryDeleteProperty("productFiscalName")) {
                        updated = true;
                    }
                    if (barcode.tryDeleteProperty("productFiscalCode")) {
                        updated = true;
                    }
                }
                if (updated) {
                    getXmlDao().update(product);
                }
            }
        }
    }
}
