/*
 * Gives each User entity whose externalPin is null a pin from PinCodeGenerator, which is checked
 * against the pins already in use. A first pass collects the pins that are already set into a list
 * shared with the generator. A second pass generates a pin for each user without one, records it,
 * and saves the user.
 */
package resto.db.upgrade.script.v4_4;

import com.google.common.collect.Lists;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.PinCodeGenerator;

/**
 * Создаем внешний пин-код пользователям, если он не был задан
 */
public class AddUserExternalPinUpgrade extends UpgradeScript {

    private static final String USER_EXTERNAL_PIN = "externalPin";

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao xmlDao = getXmlDao();
        final List<XMLEntity> userList = xmlDao.loadAll("User");
        // This same list object is passed to the generator and grown by both loops below.
        final List<String> existingExternalPins = Lists.newArrayList();
        final PinCodeGenerator generator = new PinCodeGenerator(existingExternalPins,
                PinCodeGenerator.FULLY_EQUALS_PIN_CODE_COMPARATOR, false, 4);
        for (XMLEntity user : userList) {
            final XMLValue userExternalPinProperty = user.tryGetProperty(USER_EXTERNAL_PIN);
            // Missing or null properties are not collected, so only real pins count as taken.
            if (userExternalPinProperty != null && !userExternalPinProperty.isNull()) {
                existingExternalPins.add(userExternalPinProperty.getStringValue());
            }
        }
        for (XMLEntity user : userList) {
            if (user.isPropertyNull(USER_EXTERNAL_PIN)) {
                final String externalPin = generator.generatePin();
                // Each new pin is added before the next generatePin call, so the generator sees it
                // as taken for later users.
                existingExternalPins.add(externalPin);
                user.getOrCreateProperty(USER_EXTERNAL_PIN).setStringValue(externalPin);
                xmlDao.update(user);
            }
        }
    }
}
