/*
 * Rewrites the single DeliverySmsSendingSettings XML entity so that its separate statusSettings
 * and sumChangeSettings child tags become one eventSettings map tag. runUpgradeScript loads the
 * entity and stops if an eventSettings tag is already present. Otherwise it finds the two old
 * tags, turns their contents into event-keyed entries through the two static helpers, removes the
 * old tags, appends the new one and saves the entity through the DAO. Tag names are matched
 * ignoring letter case, and both helpers return fresh maps that runUpgradeScript merges.
 */
package resto.db.upgrade.script.v4_0;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class UpdateDeliverySmsSendingSettingsUpgrade extends UpgradeScript {
    private static final String DELIVERY_SMS_SENDING_SETTINGS_CLASS_NAME = "DeliverySmsSendingSettings";
    private static final String EVENT_SETTINGS_TAG_NAME = "eventSettings";
    private static final String STATUS_SETTINGS_TAG_NAME = "statusSettings";
    private static final String SUM_CHANGE_SETTINGS_TAG_NAME = "sumChangeSettings";

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity deliverySmsSettings = dao.loadSingleton(DELIVERY_SMS_SENDING_SETTINGS_CLASS_NAME);
        // An eventSettings child in any letter case means the entity was already converted, so a
        // second run changes and saves nothing.
        for (XMLValue xmlValue: deliverySmsSettings.getCollectionValue()) {
            if (EVENT_SETTINGS_TAG_NAME.equalsIgnoreCase(xmlValue.getElementName())) {
                return;
            }
        }
        XMLValue statusSettings = null;
        XMLValue sumChangeSettings = null;
        for (XMLValue node: deliverySmsSettings.getCollectionValue()) {
            if (STATUS_SETTINGS_TAG_NAME.equalsIgnoreCase(node.getElementName())) {
                // Each old tag may appear at most once; a repeat throws before anything has been
                // deleted or saved, so the stored entity stays as it was.
                if (statusSettings != null) throw new IllegalArgumentException(String.format("Tag %s must contains in xml entity %s only once", STATUS_SETTINGS_TAG_NAME, DELIVERY_SMS_SENDING_SETTINGS_CLASS_NAME));
                statusSettings = node;
            } else if (SUM_CHANGE_SETTINGS_TAG_NAME.equalsIgnoreCase(node.getElementName())) {
                if (sumChangeSettings != null) throw new IllegalArgumentException(String.format("Tag %s must contains in xml entity %s only once", SUM_CHANGE_SETTINGS_TAG_NAME, DELIVERY_SMS_SENDING_SETTINGS_CLASS_NAME));
                sumChangeSettings = node;
            }
        }
        // Starts empty so that, when neither old tag exists, an empty eventSettings tag is still
        // added and saved.
        Map<XMLValue, XMLValue> eventSettings = new HashMap<XMLValue, XMLValue>();
        if (statusSettings != null) {
            // The status map replaces the empty one, and sum-change entries are added into it
            // afterwards, so both kinds end up in the one tag.
            eventSettings = getEventSettingsFromStatusSettings(statusSettings);
            // The old tag is removed only after its entries have been read; if the helper throws
            // on an unknown status, nothing is removed.
            statusSettings.deleteFromParent();
        }
        if (sumChangeSettings != null) {
            eventSettings.putAll(getEventSettingsFromSumChangeSettings(sumChangeSettings));
            sumChangeSettings.deleteFromParent();
        }
        XMLValue eventSettingsTag = XMLEntity.newEmptyValue(EVENT_SETTINGS_TAG_NAME);
        eventSettingsTag.setMapValue(eventSettings);
        // The new tag is attached as a child of the entity's own element, and dao.update then
        // persists the whole entity.
        deliverySmsSettings.getElement().add(eventSettingsTag.getElement());
        dao.update(deliverySmsSettings);
    }

    /**
     * Each key is trimmed and upper-cased with Locale.ROOT, so the result does not depend on the
     * system locale; for example " on_way " becomes ON_WAY and is stored under the key
     * ON_DELIVERY_STATUS_SET_ON_WAY with the original value object. Only the seven listed statuses
     * are accepted.
     */
    private static Map<XMLValue, XMLValue> getEventSettingsFromStatusSettings(XMLValue statusSettings) {
        Map<XMLValue, XMLValue> result = new HashMap<XMLValue, XMLValue>();
        for (Map.Entry<XMLValue,XMLValue> entry: statusSettings.getMapValue().entrySet()) {
            String keyValue = entry.getKey().getStringValue().trim().toUpperCase(Locale.ROOT);
            switch (keyValue) {
                case "UNCONFIRMED":
                    XMLValue newKeyValue = XMLValue.newStringValue("k", "ON_DELIVERY_STATUS_SET_UNCONFIRMED");
                    result.put(newKeyValue, entry.getValue());
                    break;
                case "NEW":
                    newKeyValue = XMLValue.newStringValue("k", "ON_DELIVERY_STATUS_SET_NEW");
                    result.put(newKeyValue, entry.getValue());
                    break;
                case "WAITING":
                    newKeyValue = XMLValue.newStringValue("k", "ON_DELIVERY_STATUS_SET_WAITING");
                    result.put(newKeyValue, entry.getValue());
                    break;
                case "ON_WAY":
                    newKeyValue = XMLValue.newStringValue("k", "ON_DELIVERY_STATUS_SET_ON_WAY");
                    result.put(newKeyValue, entry.getValue());
                    break;
                case "DELIVERED":
                    newKeyValue = XMLValue.newStringValue("k", "ON_DELIVERY_STATUS_SET_DELIVERED");
                    result.put(newKeyValue, entry.getValue());
                    break;
                case "CLOSED":
                    newKeyValue = XMLValue.newStringValue("k", "ON_DELIVERY_STATUS_SET_CLOSED");
                    result.put(newKeyValue, entry.getValue());
                    break;
                case "CANCELLED":
                    newKeyValue = XMLValue.newStringValue("k", "ON_DELIVERY_STATUS_SET_CANCELLED");
                    result.put(newKeyValue, entry.getValue());
                    break;

                default:
                    // Any other status stops the whole upgrade with an exception, so an unexpected
                    // stored value is not dropped without notice.
                    throw new IllegalArgumentException("Unknown DeliveryStatus: " + keyValue);
            }
        }
        return result;
    }

    /**
     * An empty sum-change tag yields an empty map, so no ON_DELIVERY_SUM_CHANGED entry is written.
     * Otherwise every child is copied into one new v element stored under that single key.
     */
    private static Map<XMLValue, XMLValue> getEventSettingsFromSumChangeSettings(@NotNull XMLValue sumChangeSettings) {
        Map<XMLValue, XMLValue> result = new HashMap<XMLValue, XMLValue>();
        if (sumChangeSettings.getCollectionValue().isEmpty()) return result;

        XMLValue newKeyValue = XMLValue.newStringValue("k", "ON_DELIVERY_SUM_CHANGED");
        XMLValue sumChangeSettingsValue = XMLValue.newEmptyValue("v");

        for (XMLValue node: sumChangeSettings.getCollectionValue()) {
            // Only each child's element name and string value are carried into the copy.
            XMLValue clonedNode = XMLValue.newStringValue(node.getElementName(), node.getStringValue());
            sumChangeSettingsValue.getElement().add(clonedNode.getElement());
        }

        result.put(newKeyValue, sumChangeSettingsValue);
        return result;
    }
}
