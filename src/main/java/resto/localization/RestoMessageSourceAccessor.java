package resto.localization;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

/**
 * Texts by resource id in the current locale: the run's locale given at construction, until
 * {@link #setCurrentLocale} changes it.
 */
public class RestoMessageSourceAccessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Each accessor has its own message source.
     */
    private final ResxMessageSource messageSource = new ResxMessageSource();

    /**
     * The field is volatile, so a locale set on one thread is seen by getMessage on other threads.
     */
    @NotNull
    private volatile Locale currentLocale;

    public RestoMessageSourceAccessor(@NotNull Locale locale) {
        this.currentLocale = locale;
    }

    /** Sets the locale of the following {@link #getMessage} calls. */
    public void setCurrentLocale(@NotNull Locale locale) {
        this.currentLocale = locale;
    }

    /** The locale texts are currently given in. */
    @NotNull
    public Locale getDefaultLocale() {
        return currentLocale;
    }

    /** The text of {@code resId} in the current locale; an unknown id is logged and given back as the text. */
    @NotNull
    public String getMessage(@NotNull String resId) {
        String text = messageSource.resolve(resId, currentLocale);
        if (text == null) {
            // The id is returned as the text, so callers always get a non-null string.
            LOG.warn.format("No text for resource id %s", resId);
            return resId;
        }
        return text;
    }
}
