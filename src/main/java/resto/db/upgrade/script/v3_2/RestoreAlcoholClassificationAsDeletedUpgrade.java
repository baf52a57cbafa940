/*
 * Marks a fixed list of alcohol product classes as deleted in the stored dictionary, and creates
 * any class or class group that is not there yet. runUpgradeScript loads every AlcoholClassGroup
 * and AlcoholClass through the XML DAO and indexes them by id. It then walks DICTIONARY in order,
 * reusing or creating the group for each item before updating and saving that item's class. Class
 * ids are derived from codes and group ids from group names, so the same item resolves to the same
 * stored entity on every run.
 */
package resto.db.upgrade.script.v3_2;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class RestoreAlcoholClassificationAsDeletedUpgrade extends UpgradeScript {
    /**
     * Every item here is built with deleted set to true; only the first has beer set, so its group
     * gets type BEER and all the others get STRONG.
     */
    @NonNls
    public static final Collection<AlcoholClassDictionaryItem> DICTIONARY = ImmutableList.of(
            new AlcoholClassDictionaryItem("Пиво и пивные напитки",
                    "Пиво и пивные напитки", "000", "", true, true),
            new AlcoholClassDictionaryItem("Спиртосодержащая пищевая продукция",
                    "Виноматериалы", "320",
                    "Виноматериалы виноградные обработанные нетрадиционные, виноматериалы плодовые сброженные и сброженно-спиртованные, виноматериалы шампанские, виноматериалы специальные, виноматериалы столовые",
                    false, true),
            new AlcoholClassDictionaryItem("Спиртосодержащая пищевая продукция",
                    "Соки спиртованные", "330", "Соки спиртованные плодовые, плодово-ягодные",
                    false, true),
            new AlcoholClassDictionaryItem("Спиртосодержащая пищевая продукция",
                    "Соки сброженно-спиртованные", "331",
                    "Соки сброженно-спиртованные плодовые, плодово-ягодные", false, true),
            new AlcoholClassDictionaryItem("Спиртосодержащая пищевая продукция",
                    "Дистилляты", "340", "Дистилляты коньячные и винные, предназначенные для производства алкогольной продукции",
                    false, true),
            new AlcoholClassDictionaryItem("Спиртосодержащая пищевая продукция",
                    "Коньячные спирты", "300", "Коньячные спирты молодые и выдержанные, предназначенные для производства коньяков, бренди и других алкогольных напитков",
                    false, true),
            new AlcoholClassDictionaryItem("Спиртосодержащая пищевая продукция",
                    "Кальвадосные спирты", "310",
                    "Кальвадосные спирты для кальвадосов", false, true),
            new AlcoholClassDictionaryItem("Спиртосодержащая пищевая продукция",
                    "Другая спиртосодержащая пищевая продукция", "350",
                    "Спиртовые настои, водно-спиртовые экстракты, ароматные спирты, морсо-ароматные спирты, водно-спиртовые растворы пищевых красителей",
                    false, true),
            new AlcoholClassDictionaryItem("Вина", "Вина плодовые", "420",
                    "Вина плодовые специальные, произведенные в соответствии с ГОСТ Р 52835-2007",
                    false, true));

    @Override
    @NotNull
    public String getId() {
        return "RestoreAlcoholClassificationAsDeleted";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        // uniqueIndex fails if two loaded entities share an id; the copy into a HashMap is needed
        // because the index it returns cannot take the puts done below for newly created entities.
        Map<Guid, XMLEntity> groups = Maps.newHashMap(Maps.uniqueIndex(
                dao.loadAll("AlcoholClassGroup"), XMLEntity.FUNCTION_ID));
        Map<Guid, XMLEntity> classes = Maps.newHashMap(Maps.uniqueIndex(
                dao.loadAll("AlcoholClass"), XMLEntity.FUNCTION_ID));

        for (AlcoholClassDictionaryItem item : DICTIONARY) {
            Guid groupId = item.getGroupId();
            XMLEntity group = groups.get(groupId);
            // Several items share a group name, so only the first of them creates the group and
            // later ones find it in the map; the name is written only on creation, so an existing
            // group keeps its stored name.
            if (group == null) {
                group = XMLEntity.newEntity("AlcoholClassGroup", groupId);
                group.createProperty("name").setStringValue(item.getGroupName());
                groups.put(groupId, group);
            }
            // Rewritten for every item of the group, so the last item of a group decides its type.
            group.getOrCreateProperty("type").setStringValue(item.getTypeName());

            Guid id = item.getId();
            XMLEntity alcoholClass = classes.get(id);
            // The code is written only when the class is new; a class found by the code-derived id
            // keeps its stored code, while name, description, group and deleted flag are
            // overwritten below.
            if (alcoholClass == null) {
                alcoholClass = XMLEntity.newEntity("AlcoholClass", id);
                alcoholClass.createProperty("code").setStringValue(item.getCode());
                classes.put(id, alcoholClass);
            }
            alcoholClass.getOrCreateProperty("name").setStringValue(item.getName());
            alcoholClass.getOrCreateProperty("description").setStringValue(item.getDescription());
            // Points at the group resolved above, which may be one created earlier in this same
            // run.
            alcoholClass.getOrCreateProperty("alcoholClassGroup").setReferenceValue(group);
            alcoholClass.setDeleted(item.isDeleted());

            // Each class is saved as soon as its item is processed, one call per dictionary entry.
            dao.saveOrUpdate(alcoholClass);
        }

    }

    /**
     * Builds the id from the code with a fixed prefix, e.g. code "320" gives
     * Guid.named("AlcoholClass320"); a dictionary item's getId goes through here, so it and any
     * caller with the same code use the same string.
     */
    public static Guid getAlcoholClassIdByCode(String code) {
        return Guid.named("AlcoholClass" + code);
    }

    /**
     * Вспомогательный класс для хранения сведений о классе алкогольной продукции в исходном
     * коде.
      */
    private static class AlcoholClassDictionaryItem {
        private final String groupName;
        private final String name;
        private final String code;
        private final String description;
        private final boolean beer;
        /**
         * Not final, unlike the other fields: the four- and five-argument constructors leave it at
         * false, and setDeleted can change it later.
         */
        private boolean deleted;

        public AlcoholClassDictionaryItem(String groupName, String name, String code,
                                          String description) {
            // Delegates with beer false; deleted keeps its default of false.
            this(groupName, name, code, description, false);
        }

        public AlcoholClassDictionaryItem(String groupName, String name, String code,
                                          String description, boolean beer, boolean deleted) {
            // Chains to the five-argument constructor, which assigns the final fields, then sets
            // deleted, which that constructor does not touch.
            this(groupName, name, code, description, beer);
            this.deleted = deleted;
        }

        public AlcoholClassDictionaryItem(String groupName, String name, String code,
                                          String description, boolean beer) {
            this.groupName = groupName;
            this.code = code;
            this.name = name;
            this.description = description;
            this.beer = beer;
        }

        public Guid getGroupId() {
            // Group ids use a hyphenated prefix plus the group name, not a code, so all items with
            // the same group name get the same group id.
            return Guid.named("AlcoholClassGroup-" + groupName);
        }

        public String getGroupName() {
            return groupName;
        }

        public Guid getId() {
            return getAlcoholClassIdByCode(code);
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean isBeer() {
            return beer;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        public String getTypeName() {
            return isBeer() ? "BEER" : "STRONG";
        }
    }
}
