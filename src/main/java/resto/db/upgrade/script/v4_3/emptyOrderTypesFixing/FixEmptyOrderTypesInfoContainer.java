/*
 * Holds a fixed table of localized display names for three order service types and builds fix
 * records from it. The constructor fills a map keyed by resource id and locale with 36 texts,
 * three for each of twelve locales. It then turns every entry into an OrderTypeFixInfo whose id
 * comes from Guid.named applied to the text, and stores that record in both a set and an id-keyed
 * map. Helper methods convert between service type member names and resource ids in either
 * direction, and list or sort the locales. All three collections are built once in the
 * constructor, and the getters return the fields themselves.
 */
package resto.db.upgrade.script.v4_3.emptyOrderTypesFixing;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import resto.RestoException;
import resto.db.Guid;

public class FixEmptyOrderTypesInfoContainer {
    public static final String ORDERSERVICETYPE_NAME_COMMON = "ORDERSERVICETYPE_NAME_COMMON";
    public static final String ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER = "ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER";
    public static final String ORDERSERVICETYPE_NAME_DELIVERY_PICKUP = "ORDERSERVICETYPE_NAME_DELIVERY_PICKUP";

    /**
     * Each constant pairs a locale tag with an English language name. Declaration order is what
     * getSupportedLocales returns, and the language name is the sort key in sortLocales.
     */
    public enum SupportedLocale {
        RU("ru-RU", "Russian"),
        EN("en-US", "English"),
        DE("de-DE", "German"),
        UK("uk-UA", "Ukrainian"),
        VI("vi-VN", "Vietnamese"),
        CS("cs-CZ", "Czech"),
        PL("pl-PL", "Polish"),
        FR("fr-FR", "French"),
        KA("ka-GE", "Georgian"),
        HY("hy-AM", "Armenian"),
        RO("ro-RO", "Romanian"),
        LT("lt-LT", "Lithuanian");

        private String value;
        private String languageName;

        SupportedLocale(String value, String languageName) {
            this.value = value;
            this.languageName = languageName;
        }

        public String getValue() {
            return value;
        }

        public String getLanguageName() {
            return languageName;
        }
    }

    /**
     * One record per translation entry. It does not override equals or hashCode, so the set of fix
     * infos compares by identity and keeps every instance, even when two share an id and a name.
     */
    public static class OrderTypeFixInfo {
        private SupportedLocale locale;
        private Guid id;
        private String name;
        private String nameResId;

        public OrderTypeFixInfo(SupportedLocale locale, Guid id, String name, String nameResId) {
            this.locale = locale;
            this.id = id;
            this.name = name;
            this.nameResId = nameResId;
        }

        public SupportedLocale getLocale() {
            return locale;
        }

        public Guid getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNameResId() {
            return nameResId;
        }
    }

    /**
     * Map key combining a resource id with a locale. Two keys are equal only with equal resId text
     * and the same enum constant, so RU with COMMON and EN with COMMON are distinct entries.
     */
    public static class ResIdAndLocaleKey {
        private final String resId;
        private final SupportedLocale locale;

        public ResIdAndLocaleKey(String resId, SupportedLocale locale) {
            this.resId = resId;
            this.locale = locale;
        }

        public String getResId() {
            return resId;
        }

        public SupportedLocale getLocale() {
            return locale;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ResIdAndLocaleKey that = (ResIdAndLocaleKey) o;

            // resId must be non-null: both equals and hashCode call methods on it and would throw
            // NullPointerException otherwise.
            if (!resId.equals(that.resId)) return false;
            // Enum constants are singletons, so an identity comparison is enough here.
            return locale == that.locale;
        }

        @Override
        public int hashCode() {
            // Combines the two fields as 31 * resId.hashCode() + locale.hashCode(), which stays
            // consistent with equals because equals uses the same two fields.
            int result = resId.hashCode();
            result = 31 * result + locale.hashCode();
            return result;
        }
    }

    private final Set<OrderTypeFixInfo> orderTypeFixInfos = Sets.newHashSet();
    /**
     * Holds one entry per distinct id. If two fix infos get equal ids, the later put replaces the
     * earlier one. HashMap iteration order is unspecified, so which of them survives is not fixed.
     */
    private final Map<Guid, OrderTypeFixInfo> orderTypeFixInfosMap = Maps.newHashMap();
    /**
     * Filled only by initTranslations, which writes 36 distinct keys: three resource ids for each
     * of the twelve locales.
     */
    private final Map<ResIdAndLocaleKey, String> translations = Maps.newHashMap();

    public FixEmptyOrderTypesInfoContainer() {
        // Order matters here: initOrderTypeFixInfos iterates translations, so running it first
        // would leave both fix-info collections empty.
        initTranslations();
        initOrderTypeFixInfos();
    }

    /**
     * Returns the live set, so a caller that modifies it changes this container's state. The two
     * map getters below behave the same way.
     */
    public Set<OrderTypeFixInfo> getOrderTypeFixInfos() {
        return orderTypeFixInfos;
    }

    public Map<Guid, OrderTypeFixInfo> getOrderTypeFixInfosMap() {
        return orderTypeFixInfosMap;
    }

    public Map<ResIdAndLocaleKey, String> getTranslations() {
        return translations;
    }

    private void initTranslations() {
        // Each block writes the three resource ids for one locale. No key repeats, so no put
        // overwrites an earlier one.
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_COMMON, SupportedLocale.RU), "Обычный заказ");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER, SupportedLocale.RU), "Доставка курьером");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_PICKUP, SupportedLocale.RU), "Доставка самовывоз");

        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_COMMON, SupportedLocale.EN), "Normal order");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER, SupportedLocale.EN), "Delivery by courier");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_PICKUP, SupportedLocale.EN), "Collection");

        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_COMMON, SupportedLocale.DE), "Normale Bestellung");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER, SupportedLocale.DE), "Lieferung per Kurier");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_PICKUP, SupportedLocale.DE), "Anlieferung Selbstabholung");

        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_COMMON, SupportedLocale.UK), "Звичайне замовлення");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER, SupportedLocale.UK), "Доставка кур'єром");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_PICKUP, SupportedLocale.UK), "Доставка самовивіз");

        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_COMMON, SupportedLocale.VI), "Order thông thường");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER, SupportedLocale.VI), "Nhân viên thực hiện giao hàng");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_PICKUP, SupportedLocale.VI), "Thu thập");

        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_COMMON, SupportedLocale.CS), "Běžná objednávka");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER, SupportedLocale.CS), "Dodání kurýrem");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_PICKUP, SupportedLocale.CS), "Splatnost při dodání");

        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_COMMON, SupportedLocale.PL), "Normalne zamówienie");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER, SupportedLocale.PL), "Dostawa przez kuriera");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_PICKUP, SupportedLocale.PL), "Odbiór osobisty");

        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_COMMON, SupportedLocale.FR), "Обычный заказ");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER, SupportedLocale.FR), "livraison par courrier");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_PICKUP, SupportedLocale.FR), "Доставка самовывоз");

        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_COMMON, SupportedLocale.KA), "Обычный заказ");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER, SupportedLocale.KA), "მიწოდება კურიერის მეშვეობით");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_PICKUP, SupportedLocale.KA), "Доставка самовывоз");

        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_COMMON, SupportedLocale.HY), "Обычный заказ");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER, SupportedLocale.HY), "Доставка курьером");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_PICKUP, SupportedLocale.HY), "Доставка самовывоз");

        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_COMMON, SupportedLocale.RO), "Comandă simplă");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER, SupportedLocale.RO), "Livrare prin curier");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_PICKUP, SupportedLocale.RO), "Livrare pickup");

        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_COMMON, SupportedLocale.LT), "Įprastas užsakymas");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER, SupportedLocale.LT), "Pristatymas per kurjerį");
        translations.put(new ResIdAndLocaleKey(ORDERSERVICETYPE_NAME_DELIVERY_PICKUP, SupportedLocale.LT), "Pristatymas išsivežimui");
    }

    // The id of each fix info is derived from its translated name.
    private void initOrderTypeFixInfos() {
        // Creates one fix info per translation, so the set ends with 36 elements. The id map may
        // end with fewer if any ids coincide.
        for (Map.Entry<ResIdAndLocaleKey, String> entry : translations.entrySet()) {
            Guid id = Guid.named(entry.getValue());
            OrderTypeFixInfo fixInfo = new OrderTypeFixInfo(entry.getKey().getLocale(), id, entry.getValue(), entry.getKey().getResId());
            orderTypeFixInfos.add(fixInfo);
            orderTypeFixInfosMap.put(fixInfo.getId(), fixInfo);
        }
    }

    /**
     * Maps a service type member name to its resource id; for example, "DELIVERY_PICKUP" gives
     * ORDERSERVICETYPE_NAME_DELIVERY_PICKUP. Matching is exact and case sensitive, and null or any
     * other text throws RestoException.
     */
    public String getNameResId(String orderServiceType) {
        String result;

        if ("COMMON".equals(orderServiceType)) {
            result = ORDERSERVICETYPE_NAME_COMMON;
        } else if ("DELIVERY_BY_COURIER".equals(orderServiceType)) {
            result = ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER;
        } else if ("DELIVERY_PICKUP".equals(orderServiceType)) {
            result = ORDERSERVICETYPE_NAME_DELIVERY_PICKUP;
        } else {
            throw RestoException.format("Unsupported order service type: %s", orderServiceType);
        }

        return result;
    }

    /**
     * Inverse of getNameResId: ORDERSERVICETYPE_NAME_COMMON gives "COMMON". A null or unknown
     * resource id throws RestoException, so a round trip through both methods returns the original
     * value for the three known inputs.
     */
    public String getOrderServiceTypeMember(String nameResId) {
        String result;

        if (ORDERSERVICETYPE_NAME_COMMON.equals(nameResId)) {
            result = "COMMON";
        } else if (ORDERSERVICETYPE_NAME_DELIVERY_BY_COURIER.equals(nameResId)) {
            result = "DELIVERY_BY_COURIER";
        } else if (ORDERSERVICETYPE_NAME_DELIVERY_PICKUP.equals(nameResId)) {
            result = "DELIVERY_PICKUP";
        } else {
            throw RestoException.format("Unsupported order service type name resource id: %s", nameResId);
        }

        return result;
    }

    public Collection<SupportedLocale> getSupportedLocales() {
        // getEnumConstants yields the constants in declaration order, RU first and LT last.
        // Arrays.asList wraps them in a fixed-size list, so add or remove on the result throws
        // UnsupportedOperationException.
        return Arrays.asList(SupportedLocale.class.getEnumConstants());
    }

    public List<SupportedLocale> sortLocales(Collection<SupportedLocale> locales) {
        // Copies the elements into a new list, so the caller's collection is left in its own
        // order.
        List<SupportedLocale> result = Lists.newArrayList(locales);
        result.sort((o1, o2) -> {
            // Null elements are placed before non-null ones.
            if (o1 == null) return -1;
            if (o2 == null) return 1;

            // Sorts case-insensitively by English language name; for example, {RU, EN, DE} becomes
            // EN (English), DE (German), RU (Russian).
            return o1.getLanguageName().compareToIgnoreCase(o2.getLanguageName());
        });
        return result;
    }
}
