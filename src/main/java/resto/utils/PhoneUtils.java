package resto.utils;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

/**
 * Phone number helpers.
 */
public final class PhoneUtils {

    /** Characters used only to make a number readable: parentheses, hyphens and white space. */
    private static final Pattern EXTRA_CHARS = Pattern.compile("[()\\-\\s]");

    private PhoneUtils() {
    }

    /** The number without parentheses, hyphens and white space, e.g. "+7 (495) 123-45-67" gives "+74951234567". */
    @Contract("null -> null; !null -> !null")
    @Nullable
    public static String removeExtraCharsFromPhone(@Nullable String phone) {
        // Only these characters are removed. A leading '+', the digits and any other character
        // stay, and an empty string gives an empty string.
        return phone == null ? null : EXTRA_CHARS.matcher(phone).replaceAll("");
    }
}
