/*
 * Moves each User's externalData property to publicExternalData by renaming it; otherwise it calls
 * tryCreateProperty for publicExternalData. Every user is saved. A user that has both properties
 * stops the upgrade with an exception that includes the entity's id and content.
 */
package resto.db.upgrade.script.v8_5;

import resto.RestoException;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Добавляет "нулевое" публичное поле внешних данных на основе внутреннего.
 */
public class AddUserPublicExternalDataUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        //noinspection unchecked
        for (XMLEntity user : dao.iterateAll("User")) {
            XMLValue externalDataProperty = user.tryGetProperty("externalData");
            XMLValue publicExternalDataProperty = user.tryGetProperty("publicExternalData");
            // When both properties exist, the rename would collide with the existing target, so
            // the run fails instead of picking one.
            if (externalDataProperty != null && publicExternalDataProperty != null) {
                throw RestoException.format("The mutually exclusive fields: externalData, publicExternalData are both specified for User[%s]:%n%s",
                        user.getId(), user);
            }
            if(externalDataProperty != null) {
                externalDataProperty.rename("publicExternalData");
            } else {
                user.tryCreateProperty("publicExternalData");
            }
            // Saved even when neither branch changed anything, for example when only
            // publicExternalData already existed.
            dao.update(user);
        }
    }
}
