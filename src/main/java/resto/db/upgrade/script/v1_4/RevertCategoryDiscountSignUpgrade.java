/*
 * Flips the sign of every percentage in the categoryToPercent map of each DiscountCardType entity.
 * Entities without the property, or whose map is null or empty, are skipped. Every other entity
 * gets a rebuilt map and exactly one update. Running the script twice would flip the signs back.
 */
package resto.db.upgrade.script.v1_4;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DecimalUtils;

public class RevertCategoryDiscountSignUpgrade extends UpgradeScript {

	@Override public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> discounts = dao.loadAll("DiscountCardType");

        for (XMLEntity discount : discounts) {
            final XMLValue prop = discount.tryGetProperty("categoryToPercent");
            if (prop == null) {
                continue;
            }

            final Map<XMLValue, XMLValue> valueMap = prop.getMapValue();
            if (valueMap != null && !valueMap.isEmpty()) {

                final Map<XMLValue, XMLValue> newValueMap = Maps.newHashMap();
                for (Map.Entry<XMLValue, XMLValue> entry : valueMap.entrySet()) {
                    // When the negated value comes back null, the entry is dropped and so
                    // disappears from the saved map.
                    final BigDecimal newVal = DecimalUtils.nullSafeNegate(entry.getValue().getBigDecimalValue());
                    if (newVal != null) {
                        // Keys are reused as they are. toPlainString writes the number without an
                        // exponent, for example -12.5, and wraps it as inner XML under the element
                        // name "v".
                        newValueMap.put(entry.getKey(), XMLValue.fromInnerXml(newVal.toPlainString(), "v"));
                    }
                }

                prop.setMapValue(newValueMap);
                dao.update(discount);
            }
        }
	}
}
