/*
 * Wraps a BigDecimal and compares by numeric value, so 1.50 equals 1.5; toString never uses
 * exponent notation.
 */
package resto.utils.math;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable decimal number whose text is its plain decimal notation (no exponent).
 */
public final class Decimal {

    public static final Decimal ZERO = new Decimal(BigDecimal.ZERO);

    @NotNull
    private final BigDecimal value;

    private Decimal(@NotNull BigDecimal value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Decimal && value.compareTo(((Decimal) o).value) == 0;
    }

    @Override
    public int hashCode() {
        // Stripping trailing zeros makes numerically equal values hash alike: 1.50 and 1.5 both
        // become 1.5 before hashing, matching equals.
        return value.stripTrailingZeros().hashCode();
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
