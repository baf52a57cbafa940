package resto.localization;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads texts from properties resource bundles. A locale without a bundle of its own falls back
 * to the default (English) bundle, never to the JVM's default locale.
 */
public class ResxMessageSource {

    /** The bundles of the generated resource classes, searched in this order. */
    static final List<String> BUNDLES = List.of(
            "resto/localization/RestoDbSetupResources",
            "resto/localization/RestoServerResources",
            "resto/localization/RestoOlapResources",
            "resto/localization/RestoReportResources");

    /**
     * With no fallback, a locale without its own bundle goes to the base (English) bundle instead
     * of the JVM default locale. Only .properties files are read.
     */
    private static final ResourceBundle.Control CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    /**
     * This one shared empty bundle stands in for a missing bundle, so resolve moves on to the next
     * basename.
     */
    private static final ResourceBundle EMPTY = new ResourceBundle() {
        @Override
        protected Object handleGetObject(@NotNull String key) {
            return null;
        }

        @NotNull
        @Override
        public Enumeration<String> getKeys() {
            return Collections.emptyEnumeration();
        }
    };

    /**
     * The bundle {@code basename} (a class path resource name without ".properties", with '/' or
     * '.' separators) for the locale; an empty bundle when there is none.
     */
    @NotNull
    public ResourceBundle doGetBundle(@NotNull String basename, @NotNull Locale locale) {
        try {
            // ResourceBundle caches loaded bundles, so repeated lookups do not reread the files.
            return ResourceBundle.getBundle(basename, locale, ResxMessageSource.class.getClassLoader(), CONTROL);
        } catch (MissingResourceException e) {
            return EMPTY;
        }
    }

    /** The text of {@code resId} in the locale from the first of {@link #BUNDLES} that has it, or null. */
    @Nullable
    public String resolve(@NotNull String resId, @NotNull Locale locale) {
        // When two bundles have the same id, the first in BUNDLES wins.
        for (String basename : BUNDLES) {
            ResourceBundle bundle = doGetBundle(basename, locale);
            // containsKey also searches parent bundles, so the English text is found when the
            // locale's bundle lacks the key.
            if (bundle.containsKey(resId)) {
                return bundle.getString(resId);
            }
        }
        // RestoMessageSourceAccessor then logs a warning and uses the id as the text.
        return null;
    }
}
