/*
 * Replaces every User externalPin that contains a character Character.isDigit rejects with a
 * freshly generated PIN. One pass over all User entities splits them into users with such a PIN
 * and the PINs that are kept. The kept PINs go to PinCodeGenerator, so new PINs are checked
 * against them with the fully-equals comparator. Each changed user is then saved through the XML
 * DAO. Users with no PIN property, a null property or a null string are skipped.
 */
package resto.db.upgrade.script.v4_4;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.PinCodeGenerator;

/**
 * Modifies the existing externalPin property so that it contains only numbers
 */
public class FixUserExternalPinUpgrade extends UpgradeScript {
    private static final String USER_EXTERNAL_PIN = "externalPin";

    @Override
    public void runUpgradeScript() {
        XMLEntityDao xmlDao = getXmlDao();
        List<XMLEntity> userList = xmlDao.loadAll("User");
        List<String> existingCorrectPins = Lists.newArrayList();
        Set<XMLEntity> usersWithCorruptedPin = Sets.newHashSet();

        for (XMLEntity user : userList) {
            XMLValue userExternalPinProperty = user.tryGetProperty(USER_EXTERNAL_PIN);
            if (userExternalPinProperty == null || userExternalPinProperty.isNull()) {
                continue;
            }
            String pin = userExternalPinProperty.getStringValue();
            if (pin == null) {
                continue;
            }
            if (isCorruptedPin(pin)) {
                usersWithCorruptedPin.add(user);
            } else {
                // An empty PIN contains no rejected character, so it counts as correct and is kept
                // here.
                existingCorrectPins.add(pin);
            }
        }
        PinCodeGenerator generator = new PinCodeGenerator(existingCorrectPins, PinCodeGenerator.FULLY_EQUALS_PIN_CODE_COMPARATOR, false, 4);
        for (XMLEntity user : usersWithCorruptedPin) {
            String newPin = generator.generatePin();
            user.getOrCreateProperty(USER_EXTERNAL_PIN).setStringValue(newPin);
            xmlDao.update(user);
        }
    }

    /**
     * Returns true at the first character that Character.isDigit rejects; for example "12a4" is
     * corrupted and "0042" is not.
     */
    private static boolean isCorruptedPin(final String externalPin) {
        for (final char c : externalPin.toCharArray()) {
            if (!Character.isDigit(c)) {
                return true;
            }
        }
        return false;
    }
}
