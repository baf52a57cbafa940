package resto.localization;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.LocalizableValue;
import resto.db.upgrade.XMLValue;

/**
 * Texts by resource id in the run's locale, through the {@link RestoMessageSourceAccessor}
 * registered in {@link RestoServiceLocator}; without one, in the locale of the registered
 * {@link LocaleAccessor}, else in English.
 */
public final class LocalizationUtil {

    private LocalizationUtil() {
    }

    @NotNull
    public static String getMessage(@NotNull String resId) {
        // The lookup runs on every call, so an accessor registered later takes effect at once.
        RestoMessageSourceAccessor accessor = RestoServiceLocator.tryGet(RestoMessageSourceAccessor.class);
        if (accessor == null) {
            LocaleAccessor localeAccessor = RestoServiceLocator.tryGet(LocaleAccessor.class);
            // This fallback builds a new accessor on each call, with English when no
            // LocaleAccessor is registered.
            accessor = new RestoMessageSourceAccessor(localeAccessor != null ? localeAccessor.getLocale() : Locale.ENGLISH);
        }
        // An unknown id comes back as the id itself, never null.
        return accessor.getMessage(resId);
    }

    @NotNull
    public static String getMessage(@NotNull LocalizedMessages message) {
        return getMessage(message.getResId());
    }

    /** The text of a localizable property: a plain string as it is, else its localized value. */
    @Nullable
    public static String getLocalizableValue(@NotNull XMLValue value) {
        // A value that is not atomic must hold a LocalizableValue. Its text may be null.
        return value.isAtomic() ? value.getStringValue() : value.getValueOfType(LocalizableValue.class).getValue();
    }
}
