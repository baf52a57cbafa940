/*
 * Rewrites the keys of the FrontBalances singleton's balance maps from a bare product guid to a
 * composite value holding productId and a null productSizeId. It walks both the commonBalance map
 * and each per-group map inside balancesByGroups, changing keys in place. A map is written back
 * only if something in it changed, and the entity is saved only if either map changed. Keys that
 * already have productId are skipped, so a rerun saves nothing.
 */
package resto.db.upgrade.script.v8_5;

import java.util.Map;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class FrontBalancesKeyWithProductSizeUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntity frontBalances = getXmlDao().tryLoadSingleton("FrontBalances");
        // A database without the singleton has nothing to convert.
        if(frontBalances == null) {
            return;
        }
        boolean commonChanged = false;
        boolean groupChanged = false;
        XMLValue commonBalance = frontBalances.tryGetProperty("commonBalance");
        if(commonBalance != null && !commonBalance.isNull()) {
            final Map<XMLValue, XMLValue> mapValue = commonBalance.getMapValue();
            for (Map.Entry<XMLValue, XMLValue> entry : mapValue.entrySet()) {
                if(upgradeEntryKey(entry.getKey())) {
                    commonChanged = true;
                }
            }
            if(commonChanged) {
                // The map is written back because its keys were changed in place.
                commonBalance.setMapValue(mapValue);
            }
        }
        XMLValue balancesByGroups = frontBalances.tryGetProperty("balancesByGroups");
        if(balancesByGroups != null && !balancesByGroups.isNull()) {
            final Map<XMLValue, XMLValue> mapsByGroup = balancesByGroups.getMapValue();
            for (Map.Entry<XMLValue, XMLValue> groupBalances : mapsByGroup.entrySet()) {
                // Each group's value is itself a map keyed by product, and only those inner keys
                // are rewritten.
                for (Map.Entry<XMLValue, XMLValue> entry : groupBalances.getValue().getMapValue().entrySet()) {
                    if(upgradeEntryKey(entry.getKey())) {
                        groupChanged = true;
                    }
                }
            }

            if(groupChanged) {
                balancesByGroups.setMapValue(mapsByGroup);
            }
        }

        if (commonChanged || groupChanged) {
            getXmlDao().update(frontBalances);
        }
    }

    /**
     * Converts one key in place and reports whether it did. For example, a key holding guid G
     * becomes a value with productId G and a null productSizeId and returns true, while a key that
     * already has productId returns false.
     */
    private static boolean upgradeEntryKey(XMLValue key) {
        XMLValue productId = key.tryGetProperty("productId");
        if (productId != null) {
            // Похоже ключ уже был пересохранен
            return false;
        }
        Guid oldProductId = key.getGuidValue();
        // The old guid is read before the clear, because clearing removes it from the key.
        key.clearValue();
        key.createProperty("productId").setGuidValue(oldProductId);
        key.createProperty("productSizeId").makeNull();
        return true;
    }
}
