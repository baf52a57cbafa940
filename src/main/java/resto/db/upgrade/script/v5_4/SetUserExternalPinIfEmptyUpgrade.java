/*
 * Gives every User whose externalPin property exists but is blank a newly generated pin, one that
 * differs from the pins already in use. A first pass splits users into pins in use and users
 * needing one, and a second pass generates, assigns and saves each pin.
 */
package resto.db.upgrade.script.v5_4;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.PinCodeGenerator;

public class SetUserExternalPinIfEmptyUpgrade extends UpgradeScript {
  private static final String USER_EXTERNAL_PIN = "externalPin";

  @Override
  public void runUpgradeScript() {
    XMLEntityDao xmlDao = getXmlDao();
    List<XMLEntity> userList = xmlDao.loadAll("User");
    List<String> existingPins = Lists.newArrayList();
    Set<XMLEntity> usersWithoutPin = Sets.newHashSet();

    for (XMLEntity user : userList) {
      XMLValue userExternalPinProperty = user.tryGetProperty(USER_EXTERNAL_PIN);
      // Users with no externalPin property at all are left unchanged; only blank values are
      // filled.
      if (userExternalPinProperty != null) {
        String pin = userExternalPinProperty.getStringValue();
        if (StringUtils.isBlank(pin)) {
          usersWithoutPin.add(user);
        } else {
          existingPins.add(pin);
        }
      }
    }
    // The generator is seeded with every non-blank pin found, compared by full equality.
    PinCodeGenerator generator = new PinCodeGenerator(existingPins, PinCodeGenerator.FULLY_EQUALS_PIN_CODE_COMPARATOR, false, 4);
    for (XMLEntity user : usersWithoutPin) {
      String newPin = generator.generatePin();
      // Records the new pin in the list given to the generator, so later users are checked against
      // it too.
      existingPins.add(newPin);
      user.getOrCreateProperty(USER_EXTERNAL_PIN).setStringValue(newPin);
      // Each user is saved on its own as soon as its pin is set.
      xmlDao.updateWithSameRevision(user);
    }
  }

}
