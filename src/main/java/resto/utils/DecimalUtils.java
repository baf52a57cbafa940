package resto.utils;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Null-safe checks of {@link BigDecimal} values; values are compared by number, not by scale
 * (0.00 equals 0).
 */
public final class DecimalUtils {

    /** A non-negative whole number written in digits only. */
    public static final Pattern PATTERN_NUMBER = Pattern.compile("\\d+");

    private DecimalUtils() {
    }

    /** The value, or zero for null. */
    @NotNull
    public static BigDecimal guardNulls(@Nullable BigDecimal value) {
        // A null is read as zero, so sums and comparisons over optional amounts need no separate
        // null check.
        return value == null ? BigDecimal.ZERO : value;
    }

    @Contract("null -> null; !null -> !null")
    @Nullable
    public static BigDecimal nullSafeNegate(@Nullable BigDecimal value) {
        return value == null ? null : value.negate();
    }

    /** True when both are null or both are numerically equal. */
    public static boolean areEqual(@Nullable BigDecimal a, @Nullable BigDecimal b) {
        // Uses compareTo rather than equals, so 2.0 and 2.00 are equal. A null equals only another
        // null.
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }

    public static boolean isZero(@Nullable BigDecimal value) {
        // signum ignores scale, so 0.00 counts as zero just as 0 does.
        return value != null && value.signum() == 0;
    }

    public static boolean isNullOrZero(@Nullable BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean isNotNullAndPositive(@Nullable BigDecimal value) {
        return value != null && value.signum() > 0;
    }

    public static boolean isNotNullAndNegative(@Nullable BigDecimal value) {
        return value != null && value.signum() < 0;
    }

    /**
     * The value without trailing fractional zeros and with a scale of at least 0, so numerically
     * equal values are equal (18.00 and 18 both give 18, 100.0 gives 100).
     */
    @NotNull
    public static BigDecimal stripTrailingZeros(@NotNull BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        // stripTrailingZeros turns 100.0 into 1E+2 (scale -2). setScale(0) writes it back as 100
        // without rounding, since the scale only grows.
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }
}
