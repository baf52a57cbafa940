package resto.db.upgrade.script.v7_9;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class ChangeGroupRestaurantSectionCookingPlaceMapUpgrade extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> groups = dao.loadAll("Group");
        for (XMLEntity group : groups) {
            updateCookingPlaceMap(group, "defaultCookingPlaceMap", dao);
        }

        List<XMLEntity> sections = dao.loadAll("RestaurantSection");
        for (XMLEntity section : sections) {
            updateCookingPlaceMap(section, "cookingPlaceMap", dao);
        }
    }

    /**
     * Каждая запись в мапе cookingPlaceMap, которая раньше содержала только ссылку на принтер,
     * теперь должна содержать так же и список дополнительных принтеров. Этот метод пересоздает запись в мапе таким образом, чтобы она
     * содержалась и основной принтер, и пустой список дополнительных.
     *
     * @param entityToUpdate - Group или RestaurantSection
     * @param propertyName - defaultCookingPlaceMap или cookingPlaceMap
     * @param dao - XMLEntityDao для сохранения записей
     */
    private void updateCookingPlaceMap(XMLEntity entityToUpdate, String propertyName, XMLEntityDao dao) {
        XMLValue oldCookingPlaceMap = entityToUpdate.getProperty(propertyName);
        Map<XMLValue, XMLValue> newCookingPlaceMap = new HashMap<>();
        // An entity with an empty map is left untouched and is never saved.
        if ((oldCookingPlaceMap.getMapValue().isEmpty())) return;

        fillCookingPlaceMap:
        {
            // The rebuilt map starts empty, so entries whose printer is null are dropped rather
            // than copied.
            for (java.util.Map.Entry<XMLValue, XMLValue> entry : oldCookingPlaceMap.getMapValue().entrySet()) {
                XMLValue value = entry.getValue();

                // если в значении уже есть тэг cookingPlace, то и в других тоже мы верим, что уже все есть
                if (value.tryGetProperty("cookingPlace") != null) break fillCookingPlaceMap;

                Guid cookingPlaceId = value.getGuidValue();

                // если в мапе указано null вместо cookingPlace, то мы эту запись просто проигнорируем
                if (cookingPlaceId == null) {
                    LOG.warn.format("Removing wrong entry from %s[%s].%s: cookingPlaceType=%s, cookingPlace=null",
                            entityToUpdate.getConcreteClassName(),
                            entityToUpdate.getId(),
                            propertyName,
                            entry.getKey().getGuidValue()
                    );
                    continue;
                }

                // Each new value holds a cookingPlace reference plus an empty
                // additionalCookingPlaces collection, so one printer id X becomes a value with
                // cookingPlace X and no additional places.
                XMLValue newValue = XMLValue.newEmptyValue("v");

                XMLValue cookingPlace = newValue.createProperty("cookingPlace");
                cookingPlace.setGuidValue(cookingPlaceId);

                newValue.createProperty("additionalCookingPlaces");

                newCookingPlaceMap.put(entry.getKey(), newValue);
            }
            // The map is replaced and the entity saved only after every entry has been converted.
            // Leaving the loop early skips both.
            oldCookingPlaceMap.setMapValue(newCookingPlaceMap);
            dao.update(entityToUpdate);
        }
    }

    private static final RestoLogger LOG = RestoLogger.getLogger();
}
