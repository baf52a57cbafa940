/*
 * Brings stored alcohol class groups and alcohol classes into line with the fixed DICTIONARY.
 * runUpgradeScript loads every existing group and class into mutable maps keyed by id, then
 * creates or revives an entry for each dictionary item and fills its name, description, type and
 * group link. After that it marks every entity the dictionary did not touch as deleted and saves
 * them all. Products whose alcoholClass id is a key of REPLACEMENT_MAP are pointed at the
 * replacement id. Finally checkTypes reads the groups back and fails the upgrade if any stored
 * type differs from the dictionary.
 */
package resto.db.upgrade.script.v2_6;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.helpers.AlcoholClassDictionaryItem;

public class CreateAlcoholClassificationUpgrade extends UpgradeScript {
    /** The alcohol classification as RestoreAlcoholClassificationAsDeletedUpgrade (3.2) holds it. */
    private static final Collection<AlcoholClassDictionaryItem> DICTIONARY = ImmutableList.of(
            new AlcoholClassDictionaryItem("Пиво и пивные напитки", "Пиво и пивные напитки", "000", "", true),
            new AlcoholClassDictionaryItem("Спиртосодержащая пищевая продукция", "Виноматериалы", "320", "Виноматериалы виноградные обработанные нетрадиционные, виноматериалы плодовые сброженные и сброженно-спиртованные, виноматериалы шампанские, виноматериалы специальные, виноматериалы столовые"),
            new AlcoholClassDictionaryItem("Спиртосодержащая пищевая продукция", "Соки спиртованные", "330", "Соки спиртованные плодовые, плодово-ягодные"),
            new AlcoholClassDictionaryItem("Спиртосодержащая пищевая продукция", "Соки сброженно-спиртованные", "331", "Соки сброженно-спиртованные плодовые, плодово-ягодные"),
            new AlcoholClassDictionaryItem("Спиртосодержащая пищевая продукция", "Дистилляты", "340", "Дистилляты коньячные и винные, предназначенные для производства алкогольной продукции"),
            new AlcoholClassDictionaryItem("Спиртосодержащая пищевая продукция", "Коньячные спирты", "300", "Коньячные спирты молодые и выдержанные, предназначенные для производства коньяков, бренди и других алкогольных напитков"),
            new AlcoholClassDictionaryItem("Спиртосодержащая пищевая продукция", "Кальвадосные спирты", "310", "Кальвадосные спирты для кальвадосов"),
            new AlcoholClassDictionaryItem("Спиртосодержащая пищевая продукция", "Другая спиртосодержащая пищевая продукция", "350", "Спиртовые настои, водно-спиртовые экстракты, ароматные спирты, морсо-ароматные спирты, водно-спиртовые растворы пищевых красителей"),
            new AlcoholClassDictionaryItem("Вина", "Вина плодовые", "420", "Вина плодовые специальные, произведенные в соответствии с ГОСТ Р 52835-2007"));
    // Nothing in the project tells which codes were replaced, so no code is replaced.
    private static final Map<Guid, AlcoholClassReplacementMapValue> REPLACEMENT_MAP = ImmutableMap.of();

    @NotNull
    @Override
    public String getId() {
        return "CreateAlcoholClassification15";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // Collects the ids of both groups and classes seen in the dictionary; the deletion pass
        // later treats any loaded or created entity missing from this set as deleted.
        Set<Guid> updatedIds = Sets.newHashSet();

        XMLEntityDao dao = getXmlDao();

        // Maps.uniqueIndex throws IllegalArgumentException when two loaded entities share an id
        // and returns an immutable map, so it is copied into a HashMap to let new entities be
        // added below.
        Map<Guid, XMLEntity> existingAlcGroups = Maps.newHashMap(
                Maps.uniqueIndex(dao.loadAll("AlcoholClassGroup"), XMLEntity.FUNCTION_ID));

        Map<Guid, XMLEntity> existingAlcClasses = Maps.newHashMap(
                Maps.uniqueIndex(dao.loadAll("AlcoholClass"), XMLEntity.FUNCTION_ID));

        // Заменяем имена существующих кодов, для которых нужно сохранить коды и указать соответствующие id
        for (Map.Entry<Guid, AlcoholClassReplacementMapValue> entry : REPLACEMENT_MAP.entrySet()) {
            Guid oldId = entry.getKey();
            AlcoholClassReplacementMapValue mapItem = entry.getValue();
            String newCode = mapItem.getNewCode();

            // A stored code is put back to oldCode only while it still equals newCode; for
            // example, with a pair ("410", "420") a class whose code reads "420" gets "410", and
            // any other code is left untouched.
            if (existingAlcClasses.containsKey(oldId)) {
                XMLEntity alcClass = existingAlcClasses.get(oldId);
                XMLValue codeProperty = alcClass.getProperty("code");
                String oldCode = codeProperty.getStringValue();
                if (Objects.equals(oldCode, newCode)) {
                    String replacementCode = mapItem.getOldCode();
                    codeProperty.setStringValue(replacementCode);
                }
            }

        }

        for (AlcoholClassDictionaryItem item : DICTIONARY) {
            Guid groupId = item.getGroupId();

            // Items with the same groupId share one group entity: the first such item creates it
            // and puts it in the map, and later items reuse it.
            XMLEntity existingGroup = existingAlcGroups.get(groupId);
            if (existingGroup == null) {
                existingGroup = XMLEntity.newEntity("AlcoholClassGroup", groupId);
                // The group name is written only when the group is created, so an existing group
                // keeps its stored name.
                existingGroup.createOrUpdateLocalizableProperty("name", item.getGroupName(), null);
                existingAlcGroups.put(groupId, existingGroup);
            }

            XMLValue alcGroupTypeProperty = existingGroup.getOrCreateProperty("type");
            // The type is overwritten on every item, so if items of one group carried different
            // types the last one would win and checkTypes would then throw for the earlier ones.
            alcGroupTypeProperty.setStringValue(item.getTypeName());

            Guid id = item.getId();
            XMLEntity existingAlcClass = existingAlcClasses.get(id);

            // Проверяем по id
            if (existingAlcClass == null) {
                // The code is set only on a new class; an existing class keeps its stored code,
                // including any value the replacement loop just wrote.
                existingAlcClass = XMLEntity.newEntity("AlcoholClass", id);
                XMLValue code = existingAlcClass.createProperty("code");
                code.setStringValue(item.getCode());
                existingAlcClasses.put(id, existingAlcClass);
            } else {
                // A class found by id is revived even if it was deleted before.
                existingAlcClass.setDeleted(false);
            }

            existingAlcClass.createOrUpdateLocalizableProperty(
                    "name",
                    item.getName(),
                    item.getNameResId()
            );
            existingAlcClass.getOrCreateProperty("description").setStringValue(item.getDescription());
            // Links the class to the group entity from the map, whether it was loaded or created
            // in this run.
            existingAlcClass.getOrCreateProperty("alcoholClassGroup").setReferenceValue(existingGroup);

            updatedIds.add(groupId);
            updatedIds.add(id);
        }

        // выставляем deleted у тех записей, которые не пришли
        for (XMLEntity entity : Iterables.concat(existingAlcGroups.values(), existingAlcClasses.values())) {
            // The flag is set both ways, so dictionary entries that were deleted come back, and
            // every entity is saved even if nothing changed.
            entity.setDeleted(!updatedIds.contains(entity.getId()));
            dao.saveOrUpdate(entity);
        }

        // Теперь пробежимся по продуктам, и подменим id существующего алкогольного класса на новый
        for (XMLEntity product : dao.iterateAll("Product")) {
            XMLValue alcoholClassProperty = product.tryGetProperty("alcoholClass");
            // Products without an alcohol class are skipped.
            if (alcoholClassProperty == null || alcoholClassProperty.isNull()) {
                continue;
            }

            Guid oldId = alcoholClassProperty.getGuidValue();
            // Only products whose class id is a replacement key are changed and saved.
            if (REPLACEMENT_MAP.containsKey(oldId)) {
                Guid newId = REPLACEMENT_MAP.get(oldId).getNewId();
                alcoholClassProperty.setGuidValue(newId);
                dao.saveOrUpdate(product);
            }
        }

        // Runs after all saves, loading each group again through the DAO, so it checks the state
        // that was written.
        checkTypes();
    }

    private void checkTypes() {
        XMLEntityDao dao = getXmlDao();

        for (AlcoholClassDictionaryItem item : DICTIONARY) {
            XMLEntity alcGroup = dao.load(item.getGroupId());
            String type = alcGroup.getProperty("type").getStringValue();
            if (!Objects.equals(type, item.getTypeName())) {
                // A mismatch aborts the upgrade with an exception.
                throw RestoException.format("Alcohol class has wrong alcohol type");
            }
        }
    }

    /**
     * Класс-описатель значения в словаре замены кодов алкогольных классов
     */
    private static class AlcoholClassReplacementMapValue {

        /**
         * The code a replaced class is given back when it still carries newCode.
         */
        @NotNull
        String oldCode;
        /**
         * The code a replaced class may still carry; it also determines the id products are moved
         * to.
         */
        @NotNull
        String newCode;

        private AlcoholClassReplacementMapValue(@NotNull String oldCode, @NotNull String newCode) {
            this.oldCode = oldCode;
            this.newCode = newCode;
        }

        private @NotNull String getOldCode() {
            return oldCode;
        }

        private @NotNull String getNewCode() {
            return newCode;
        }

        /**
         * The target id is not stored but looked up from newCode through the dictionary helper
         * each time it is asked for.
         */
        private @NotNull Guid getNewId() {
            return AlcoholClassDictionaryItem.getAlcoholClassIdByCode(newCode);
        }
    }
}
