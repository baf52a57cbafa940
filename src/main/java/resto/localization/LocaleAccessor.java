package resto.localization;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the locale of the upgrade run (the database's locale).
 */
public class LocaleAccessor {

    @NotNull
    private final Locale locale;

    /**
     * LocalizationUtil uses this locale when no RestoMessageSourceAccessor is registered.
     */
    public LocaleAccessor(@NotNull Locale locale) {
        this.locale = locale;
    }

    @NotNull
    public Locale getLocale() {
        return locale;
    }
}
