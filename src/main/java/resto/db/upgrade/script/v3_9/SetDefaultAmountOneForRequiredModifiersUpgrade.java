/*
 * Gives a default amount of 1 to required product modifiers that have none. Every Product with a
 * modifiers property is loaded, its modifiers are scanned, and the product is updated whether or
 * not anything changed.
 */
package resto.db.upgrade.script.v3_9;

import java.sql.SQLException;
import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class SetDefaultAmountOneForRequiredModifiersUpgrade extends UpgradeScript {

    private static final String TYPE_NAME = "Product";
    private static final String PROPERTY_MODIFIERS = "modifiers";
    private static final String PROPERTY_DEFAULT_AMOUNT = "defaultAmount";
    private static final String PROPERTY_REQUIRED = "required";

    @Override
    public void runUpgradeScript() throws SQLException {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> products = dao.loadAll(TYPE_NAME);
        for (XMLEntity product : products) {
            // Products without a modifiers property are skipped and not written back.
            if (!product.hasProperty(PROPERTY_MODIFIERS))
                continue;
            List<XMLValue> modifiers = product.getProperty(PROPERTY_MODIFIERS).getCollectionValue();
            for (XMLValue modifier : modifiers) {
                // A modifier is changed only when required exists and is true and defaultAmount is
                // missing, so an existing defaultAmount, even 0, is left as it is.
                if (modifier.hasProperty(PROPERTY_REQUIRED) &&
                        modifier.getProperty(PROPERTY_REQUIRED).getBooleanValue() &&
                        !modifier.hasProperty(PROPERTY_DEFAULT_AMOUNT)) {
                    modifier.createProperty(PROPERTY_DEFAULT_AMOUNT).setIntValue(1);
                }
            }
            // The modifier values belong to the product's collection, so saving the product stores
            // the changes.
            dao.update(product);
        }
    }
}
