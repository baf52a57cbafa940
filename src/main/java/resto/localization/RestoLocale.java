package resto.localization;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The locales the server supports.
 */
public final class RestoLocale {

    /** The server's locales that have texts: English (the default bundles) and those with bundles of their own. */
    private static final Set<Locale> SUPPORTED = Collections.unmodifiableSet(new LinkedHashSet<>(List.of(
            Locale.ENGLISH, new Locale("ru"), new Locale("bg"), new Locale("cs"), new Locale("de"),
            new Locale("es"), new Locale("fr"), new Locale("hy"), new Locale("ka"), new Locale("lt"),
            new Locale("pl"), new Locale("ro"), new Locale("uk"), new Locale("vi"), new Locale("zh")).stream()
            .filter(locale -> Locale.ENGLISH.equals(locale) || ResxMessageSource.BUNDLES.stream().anyMatch(bundle ->
                    RestoLocale.class.getClassLoader().getResource(bundle + "_" + locale.getLanguage() + ".properties") != null))
            .collect(Collectors.toList())));

    private RestoLocale() {
    }

    /** The locales the server has texts in (language only). */
    @NotNull
    public static Set<Locale> getSupportedLocales() {
        // The set is computed once, when the class loads, from the bundles on the class path. It
        // is unmodifiable and keeps the order of the list above.
        return SUPPORTED;
    }

    /**
     * The locales whose texts may be found in stored data and so can be recognized there; these
     * are the supported ones.
     */
    @NotNull
    public static Set<Locale> getDetectableLocales() {
        // This is the same set object as getSupportedLocales.
        return SUPPORTED;
    }

    public static boolean isRussian(@Nullable Locale locale) {
        // Only the language is compared, so ru_RU counts too. Null gives false.
        return locale != null && "ru".equals(locale.getLanguage());
    }
}
