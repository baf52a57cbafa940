/*
 * Turns each IncentiveProgram's single cookingPlace value into a cookingPlaces collection.
 * Programs that already have cookingPlaces only lose the old field. Others get the old string as a
 * one-element list, or a new property with no value set when the old field is absent or null.
 * Every program is saved, whichever branch it took.
 */
package resto.db.upgrade.script.v4_0;

import java.util.Arrays;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class IncentiveProgramCookingPlaceToListUpgrade extends UpgradeScript {
    public static final String TYPE = "IncentiveProgram";
    public static final String OLD_FIELD = "cookingPlace";
    public static final String NEW_FIELD = "cookingPlaces";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        for(XMLEntity incentiveProgram : dao.loadAll(TYPE)) {
            XMLValue cookingPlaces = incentiveProgram.tryGetProperty(NEW_FIELD);
            // Already converted: only the leftover old field is removed.
            if(cookingPlaces != null) {
                incentiveProgram.tryDeleteProperty(OLD_FIELD);
                dao.update(incentiveProgram);
                continue;
            } else {
                XMLValue cookingPlace = incentiveProgram.tryGetProperty(OLD_FIELD);
                // A cookingPlace that is present but null takes the same path as a missing one.
                if(cookingPlace != null && !cookingPlace.isNull()) {
                    // Старая версия предметного объекта с указанным точками приготовления
                    String value = cookingPlace.getStringValue();
                    // The stored string becomes the one list element, unchanged.
                    XMLValue xmlValue = XMLValue.newStringValue("cookingPlace", value);
                    incentiveProgram.tryDeleteProperty(OLD_FIELD);
                    // For example, a cookingPlace holding X becomes cookingPlaces containing one
                    // string element X.
                    incentiveProgram.tryCreateProperty(NEW_FIELD).setCollectionValue(Arrays.asList(xmlValue));
                } else {
                    // Старая версия предметного объекта без указания точек приготовления
                    incentiveProgram.tryDeleteProperty(OLD_FIELD);
                    incentiveProgram.tryCreateProperty(NEW_FIELD);
                }
            }
            dao.update(incentiveProgram);
        }
    }
}
