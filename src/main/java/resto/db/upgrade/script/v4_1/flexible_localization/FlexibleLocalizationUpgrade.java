/*
 * Upgrades stored XML entities to localizable fields in three passes. First it renames legacy
 * per-class fields to a common "name" field. Next it turns plain values of localizable fields into
 * localizable properties. Last it matches each stored custom text against known translations and
 * writes the matching resource id into the property. Translations come from the current message
 * accessor and from bundled resource files of earlier versions, one multimap per supported locale
 * keyed by (upper-cased text, class, field). The passes must run in this order: wrapping reads the
 * renamed "name" field, and id matching reads the "customValue" that wrapping produces.
 */
package resto.db.upgrade.script.v4_1.flexible_localization;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.localization.RestoLocale;
import resto.localization.RestoMessageSourceAccessor;
import resto.localization.ResxMessageSource;
import resto.localization.generated.RestoServerResources;

import static com.google.common.collect.Sets.union;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static resto.db.upgrade.script.v4_1.flexible_localization.UpgradeData.CUSTOM_LOCALIZABLE_FIELD_MAP;
import static resto.db.upgrade.script.v4_1.flexible_localization.UpgradeData.NPE_NAMES;

public class FlexibleLocalizationUpgrade
        extends UpgradeScript {
    /**
     * Property names written under a localizable field by setResourceIds; both always receive the
     * same matched resource id.
     */
    public static final String CURRENT_RESOURCE_ID = "currentResourceId";
    public static final String DEFAULT_RESOURCE_ID = "defaultResourceId";
    /**
     * Target of the rename pass, and the field localized for every class listed in NPE_NAMES.
     */
    public static final String NAME = "name";

    @Override
    public void runUpgradeScript() throws Exception {

        renameDuplicateFieldsWithNameField();

        wrapFieldsWithLocalizableValueType();


        replaceTranslatedNamesWithResourceIds();
    }

    @NotNull
    @Override
    public String getId() {
        return "FlexibleLocalizationUpgrade2";
    }

    /**
     * Loads every entity of each candidate class and collects the fields to wrap from the entity's
     * concrete class. Each loaded entity is saved whether or not any of its fields changed.
     */
    private void wrapFieldsWithLocalizableValueType() {
        Set<String> classesForUpgrade = getClassesWithLocalizableValue();

        for (String entityClass : classesForUpgrade) {
            List<XMLEntity> namedEntities = getXmlDao().loadAll(entityClass);

            Set<String> fieldsToUpdate = new HashSet<>();

            for (XMLEntity namedEntity : namedEntities) {
                // The set is reused but rebuilt per entity, because the concrete class is read
                // from each entity and decides which fields apply.
                fieldsToUpdate.clear();

                String entityClassName = namedEntity.getConcreteClassName();

                // The multimap maps a field name to the classes that declare it, so a field is
                // selected when this entity's concrete class is in its class list.
                for (Map.Entry<String, Collection<String>> entry : CUSTOM_LOCALIZABLE_FIELD_MAP.asMap().entrySet()) {
                    Collection<String> classNames = entry.getValue();
                    String fieldName = entry.getKey();

                    if (classNames.contains(entityClassName)) {
                        fieldsToUpdate.add(fieldName);
                    }
                }

                if ( NPE_NAMES.contains(entityClassName)) {
                    fieldsToUpdate.add(NAME);
                }

                for (String fieldName : fieldsToUpdate) {
                    XMLValue fieldProperty = namedEntity.tryGetProperty(fieldName);
                    if (fieldProperty != null) {
                        // Because && binds tighter than ||, the skip fires for a complex value
                        // with no class name, or for a LocalizableValue that already holds
                        // customValue. Wrapping an already wrapped value a second time is thus
                        // avoided.
                        String fieldClassName = fieldProperty.getConcreteClassName("");

                        // Skip complex values and values that are already localizable
                        if (fieldClassName.isEmpty() && !fieldProperty.isAtomic() || "LocalizableValue".equals(fieldClassName)
                                && fieldProperty.hasProperty("customValue")) {
                            continue;
                        }

                        String nameValue = fieldProperty.getStringValue();
                        // The plain string is handed on to be stored as a localizable property
                        // under the same field name, with null as the third argument.
                        namedEntity.createOrUpdateLocalizableProperty(fieldName, nameValue, null);
                    }
                }

                // When replicating, the entity is written without bumping its revision; otherwise
                // it is saved normally.
                if (isReplicatingRMS())
                    getXmlDao().updateWithSameRevision(namedEntity);
                else
                    getXmlDao().saveOrUpdate(namedEntity);
            }
        }
    }


    /**
     * These two alcohol classes still get their fields wrapped, but they are left out of resource
     * id matching. Removing them from the fresh TreeSet leaves the shared upgrade data untouched.
     */
    private static Set<String> getClassesForUpgradeResources() {
        Set<String> classNames = getClassesWithLocalizableValue();

        classNames.remove("AlcoholClassGroup");
        classNames.remove("AlcoholClass");

        return classNames;
    }

    private static TreeSet<String> getClassesWithLocalizableValue() {
        // Unions the NPE class names with every class that appears under any custom field; classes
        // listed under several fields appear once. The TreeSet makes the loading order
        // alphabetical.
        return new TreeSet<>(union(NPE_NAMES, Sets.newHashSet(CUSTOM_LOCALIZABLE_FIELD_MAP.values())));
    }

    /**
     * Both lookup maps are built once, then each detectable locale that has a map triggers a full
     * pass that reloads all entities. Ids set in one locale pass can be overwritten when a later
     * locale also matches the same custom text.
     */
    private void replaceTranslatedNamesWithResourceIds() {
        Map<Locale, Multimap<Triplet<String, String, String>, String>> translationMap = new HashMap<>();
        Map<Locale, Multimap<Triplet<String, String, String>, String>> conceptionCodeData = new HashMap<>();

        generateTranslationMap(translationMap, conceptionCodeData);


        Set<Locale> allDetectLocales = RestoLocale.getDetectableLocales();

        for (Locale locale : allDetectLocales) {
            if (!translationMap.containsKey(locale))
                continue;

            Multimap<Triplet<String, String, String>, String> localeData = translationMap.get(locale);

            Set<String> classesForUpgrade = getClassesForUpgradeResources();
            for (String entityClass : classesForUpgrade) {
                List<XMLEntity> entities = getXmlDao().loadAll(entityClass);

                for (XMLEntity entity : entities) {

                    String concreteClassName = entity.getConcreteClassName();
                    boolean updated = false;

                    if ( NPE_NAMES.contains(concreteClassName)) {
                        // Plain assignment for the name field, then |= for the other fields, so a
                        // match on any field triggers the save. Because |= does not short-circuit,
                        // every field is still tried.
                        updated = updateField(localeData, entity, locale, concreteClassName, NAME);
                    }

                    for (Map.Entry<String, Collection<String>> entry : CUSTOM_LOCALIZABLE_FIELD_MAP.asMap().entrySet()) {
                        Collection<String> classNames = entry.getValue();
                        String fieldName = entry.getKey();

                        if (classNames.contains(concreteClassName)) {
                            updated |= updateField(localeData, entity, locale, concreteClassName, fieldName);
                        }
                    }

                    if (updated) {
                        if (isReplicatingRMS())
                            getXmlDao().updateWithSameRevision(entity);
                        else
                            getXmlDao().saveOrUpdate(entity);
                    }
                }
            }

            // Conception codes are matched separately: a code equal, ignoring case, to the
            // locale's "no conception" text is replaced by the literal "no_concept".
            List<XMLEntity> conceptions = getXmlDao().loadAll("Conception");

            for (XMLEntity conception : conceptions) {
                XMLValue codeProperty  = conception.tryGetProperty("code");
                if( codeProperty == null || codeProperty.isNull())
                    continue;

                String code = codeProperty.getStringValue();

                if (code == null)
                    continue;

                // Never null here: both maps are filled from the same supported locales, and this
                // locale passed the containsKey check above.
                Multimap<Triplet<String, String, String>, String> multimap = conceptionCodeData.get(locale);
                Collection<String> values = multimap.get(Triplet.with(code.toUpperCase(locale), "Conception", "code"));

                // The code is rewritten only for exactly one match; an ambiguous or missing match
                // leaves the conception unsaved.
                if (values.size() == 1) {
                    String value = values.iterator().next();
                    codeProperty.setStringValue(value);

                    if (isReplicatingRMS())
                        getXmlDao().updateWithSameRevision(conception);
                    else
                        getXmlDao().saveOrUpdate(conception);
                }
            }
        }
    }

    /**
     * Returns false, changing nothing, when the field is absent or its customValue is missing or
     * null. Otherwise it delegates the lookup with warnings enabled.
     */
    private boolean updateField(Multimap<Triplet<String, String, String>, String> localeData, XMLEntity entity, Locale locale, String concreteClassName, String fieldName) {
        XMLValue localizableProperty = entity.tryGetProperty(fieldName);

        if( localizableProperty == null)
            return false;

        XMLValue customValueProperty = localizableProperty.tryGetProperty("customValue");

        // A null custom text is kept as it is: there is no text to find a resource id for.
        if( customValueProperty == null || customValueProperty.isNull())
            return false;

        // Guards against a non-null property whose string value still comes back null, before the
        // @NotNull parameter is used.
        String translatedName = requireNonNull(customValueProperty.getStringValue());
        return updateFieldInternal(localeData, entity, locale, concreteClassName, fieldName, localizableProperty, translatedName, true);
    }

    private boolean updateFieldInternal(Multimap<Triplet<String, String, String>, String> localeData, XMLEntity entity, Locale locale, String concreteClassName, String fieldName, XMLValue localizableProperty, @NotNull String translatedName, boolean logIfFail) {
        // Explicit runtime check mirroring the @NotNull annotation; a null text raises
        // IllegalArgumentException instead of failing later in toUpperCase.
        if (translatedName == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "translatedName", "resto/db/upgrade/script/v4_1/flexible_localization/FlexibleLocalizationUpgrade", "updateFieldInternal"));
        }


        // Upper-casing with the same locale used when the maps were built makes matching
        // case-insensitive, e.g. "Bar" and "BAR" both give key ("BAR", class, field).
        String translatedNameUpper = translatedName.toUpperCase(locale);
        Collection<String> resourceIds = localeData.get(Triplet.with(translatedNameUpper, concreteClassName, fieldName));

        // Several ids share this text, so a tie-break is attempted. FrontReport prefers ids
        // starting with REPORTTYPE, and BudgetPlanItemAccount prefers ids starting with
        // PROFITANDLOSS. Failing those, the first id prefixed by the class name is used, e.g.
        // class "Store" picks an id starting with "STORE". HashMultimap iteration order is
        // unspecified, so among several ids with a qualifying prefix the chosen one is not fixed.
        if (resourceIds.size() > 1) {

            if ("FrontReport".equals(concreteClassName)) {
                for (String resourceId : resourceIds) {
                    if (resourceId.toUpperCase(locale).startsWith("REPORTTYPE")) {
                        setResourceIds(localizableProperty, resourceId);
                        return true;
                    }
                }
            }

            if ("BudgetPlanItemAccount".equals(concreteClassName)) {
                for (String resourceId : resourceIds) {
                    if (resourceId.toUpperCase(locale).startsWith("PROFITANDLOSS")) {
                        setResourceIds(localizableProperty, resourceId);
                        return true;
                    }
                }
            }

            for (String resourceId : resourceIds) {
                if (resourceId.toUpperCase(locale).startsWith(concreteClassName.toUpperCase(Locale.ROOT))) {
                    setResourceIds(localizableProperty, resourceId);
                    return true;
                }
            }

            if (logIfFail)
                log().warn.format("Resource id cannot be identified out of the set of possible resource ids %s for entity type=%s, id=%s, name='%s'", resourceIds, concreteClassName, entity.getId(), translatedName);
            return false;
        } else if (resourceIds.isEmpty()) {
            // An unknown custom text is normal for user-entered names, so this case is only logged
            // at debug level.
            if (logIfFail && log().isDebugEnabled())
                log().debug(format("Resource id cannot be identified as no matched resource ids found %s for entity type=%s id=%s name='%s'", resourceIds, concreteClassName, entity.getId(), translatedName));
            return false;
        }

        // Exactly one candidate remains, so it is taken directly.
        String resourceId = resourceIds.iterator().next();
        setResourceIds(localizableProperty, resourceId);
        return true;
    }

    /**
     * Creates the two id properties if they are absent, then sets both to the same id.
     */
    private void setResourceIds(XMLValue localizableProperty, String resourceId) {
        localizableProperty.tryCreateProperty(DEFAULT_RESOURCE_ID).setStringValue(resourceId);

        localizableProperty.tryCreateProperty(CURRENT_RESOURCE_ID).setStringValue(resourceId);
    }

    /**
     * Fills one empty HashMultimap per supported locale in each map, then reads the current
     * translation of every DATA entry. Identical (text, class, field) to id pairs collapse, while
     * one text mapping to different ids yields several values, which updateFieldInternal must
     * resolve.
     */
    private void generateTranslationMap(Map<Locale, Multimap<Triplet<String, String, String>, String>> result, Map<Locale, Multimap<Triplet<String, String, String>, String>> conceptionCode) {
        RestoLocale.getSupportedLocales().forEach((supportedLocale) -> {
            result.put(supportedLocale, HashMultimap.create());
        });

        RestoLocale.getSupportedLocales().forEach((supportedLocale) -> {
            conceptionCode.put(supportedLocale, HashMultimap.create());
        });

        RestoMessageSourceAccessor accessor = RestoServiceLocator.get(RestoMessageSourceAccessor.class);

        for (Map.Entry<Locale, Multimap<Triplet<String, String, String>, String>> entry : result.entrySet()) {
            Locale locale = entry.getKey();
            // getMessage depends on the accessor's current locale, so the locale must be set
            // before any message is read for this map.
            accessor.setCurrentLocale(locale);

            for (Triplet<String, String, String> triplet : UpgradeData.DATA) {
                String field = triplet.getValue0();
                String cls = triplet.getValue1();
                String resourceId = triplet.getValue2();

                String translation = accessor.getMessage(resourceId).toUpperCase(locale);
                // DATA triplets are ordered (field, class, id); the key is reordered to
                // (translation, class, field) to match the lookups made later.
                entry.getValue().put(Triplet.with(translation, cls, field), resourceId);
            }

            {
                String field = "code";
                String cls = "Conception";
                String resourceId = RestoServerResources.NO_CONCEPTION.name();

                String translation = accessor.getMessage(resourceId).toUpperCase(locale);
                // The stored value is the literal "no_concept", not the resource id that was
                // translated.
                conceptionCode.get(locale).put(Triplet.with(translation, cls, field), "no_concept");
            }

        }


        // Translations from the resource files of earlier versions
        ResxMessageSource messageSource = new ResxMessageSource();
        // Old resource files let texts saved under earlier translations still resolve to current
        // resource ids.
        List<String> versions = Arrays.asList(
                "3_7_10209_0",
                "3_8_1171_0",
                "3_8_2041_0",
                "3_8_3048_1",
                "3_3_10218_0",
                "3_3_10231_0",
                "3_3_20167_0",
                "3_3_30014_1",
                "3_3_40006_1",
                "3_3_50011_1",
                "3_3_60009_1",
                "3_4_10141_0",
                "3_5_10146_0",
                "3_6_10177_0"
        );

        List<String> resxNames = Arrays.asList("RestoDbSetupResources", "RestoServerResources",
                "RestoEventsResources", "RestoReportResources", "RestoOlapResources");

        for (Map.Entry<Locale, Multimap<Triplet<String, String, String>, String>> entry : result.entrySet()) {
            Locale locale = entry.getKey();

            for (String version : versions) {
                for (String resxName : resxNames) {
                    String bundlePath = String.format("resto/db/upgrade/script/v4_1/flexible_localization/old_resx/%s/%s", version, resxName);
                    ResourceBundle bundle = messageSource.doGetBundle(bundlePath, locale);
                    for (Triplet<String, String, String> triplet : UpgradeData.DATA) {
                        String field = triplet.getValue0();
                        String cls = triplet.getValue1();
                        String resourceId = triplet.getValue2();

                        // Only ids present in that version's bundle are added; ids missing from
                        // older bundles are skipped.
                        if (bundle.containsKey(resourceId)) {
                            String translation = bundle.getString(resourceId).toUpperCase(locale);

                            entry.getValue().put(Triplet.with(translation, cls, field), resourceId);
                        }
                    }
                }
            }
        }
    }

    /**
     * For each class mapped to a legacy field name, renames that field to "name". Only entities
     * that actually had the field are saved.
     */
    private void renameDuplicateFieldsWithNameField() {
        for (final Map.Entry<String, String> entry : UpgradeData.OLD_NAMES_MAP.entrySet()) {
            final String entityClass = entry.getKey();
            final String fieldName = entry.getValue();
            final List<XMLEntity> entities = getXmlDao().loadAll(entityClass);

            for (final XMLEntity entity : entities) {
                final XMLValue fieldProperty = entity.tryGetProperty(fieldName);

                if (fieldProperty != null) {
                    fieldProperty.rename(NAME);

                    if (isReplicatingRMS())
                        getXmlDao().updateWithSameRevision(entity);
                    else
                        getXmlDao().saveOrUpdate(entity);
                }
            }
        }
    }
}
