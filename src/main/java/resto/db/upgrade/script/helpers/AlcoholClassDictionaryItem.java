/*
 * Holds one alcohol class entry and derives ids and a localized name from its fields. The class id
 * and the name resource id both come from the code, while the group id comes from the group name.
 * Two items with equal codes therefore share an id, and items with equal group names share a group
 * id.
 */
package resto.db.upgrade.script.helpers;

import resto.db.Guid;
import resto.localization.LocalizationUtil;

public class AlcoholClassDictionaryItem {
    private final String groupName;
    private final String name;
    private final String code;
    private final String description;
    private final boolean beer;

    public AlcoholClassDictionaryItem(String groupName, String name, String code, String description) {
        this(groupName, name, code, description, false);
    }

    public AlcoholClassDictionaryItem(String groupName, String name, String code, String description, boolean beer) {
        this.groupName = groupName;
        this.code = code;
        this.name = name;
        this.description = description;
        this.beer = beer;
    }

    /**
     * Static, so callers can compute a class id from a code without building an item; for example,
     * code "200" gives Guid.named("AlcoholClass200").
     */
    public static Guid getAlcoholClassIdByCode(String code) {
        return Guid.named("AlcoholClass" + code);
    }

    public Guid getGroupId() {
        // Uses the prefix "AlcoholClassGroup-", which has a hyphen, unlike the class id prefix.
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

    /**
     * Локализованное значение наименовыния вида алкоголя
     *
     * @return Локализованное значение наименовыния вида алкоголя
     */
    public String getName() {
        // Looks up the text on every call using the code-based resource id, not the stored name
        // field.
        return LocalizationUtil.getMessage(getNameResId());
    }

    /**
     * Идентификатор ресурса для получения локализованного значение наименовыния вида алкоголя
     *
     * @return Идентификатор ресурса для получения локализованного значение наименовыния вида алкоголя
     */
    public String getNameResId() {
        // For example, code "200" gives "AlcoholItem_200".
        return String.format("AlcoholItem_%s", code);
    }

    public String getDescription() {
        return description;
    }

    public boolean isBeer() {
        return beer;
    }

    public String getTypeName() {
        // Maps the beer flag to "BEER" or "STRONG"; items built with the four-argument constructor
        // are always "STRONG".
        return isBeer() ? "BEER" : "STRONG";
    }
}
