/*
 * Sets combinable to false on each ConfigurablePaymentType entity that already has that property.
 * Entities lacking it are neither changed nor saved.
 */
package resto.db.upgrade.script.v1_5;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class ConfigurablePaymentTypeIsCombinableSettingUpgrade extends UpgradeScript {

    private static final String COMBINABLE_PROPERTY_NAME = "combinable";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> configurablePaymentTypes = dao.loadAll("ConfigurablePaymentType", new String[]{});
        if (configurablePaymentTypes == null || configurablePaymentTypes.isEmpty())
            return;

        for (XMLEntity configurablePaymentType : configurablePaymentTypes) {
            XMLValue combinableProperty = configurablePaymentType.tryGetProperty(COMBINABLE_PROPERTY_NAME);
            if (combinableProperty != null) {
                // Overwrites whatever value was stored, true or false, and only then saves the
                // entity.
                combinableProperty.setBooleanValue(false);
                dao.update(configurablePaymentType);
            }
        }
    }
}
