/*
 * Finds the highest purely numeric "num" or "code" among non-deleted product groups and products,
 * and formats such numbers as strings. Both max methods merge the two entity lists into one
 * stream, skip entities whose "type" is OUTER, and parse only all-digit values.
 */
package resto.db.upgrade;

import java.math.BigInteger;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class ProductCodeHelper {

    /**
     * matches() tests the whole string, so "12a", "-3" and "" are dropped and the BigInteger
     * constructor never sees a non-digit value.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    /**
     * Counts only entities of the given concrete class; values compare numerically, so "0007" and
     * "12" give 12, and ZERO is returned when none qualify.
     */
    public static BigInteger getProductTreeEntityMaxNum(@NotNull XMLEntityDao xmlEntityDao, @NotNull String concreteClassName) {
        return Stream.concat(xmlEntityDao.loadAllNotDeleted("ProductGroup").stream(), xmlEntityDao.loadAllNotDeleted("Product").stream())
                .filter(t -> concreteClassName.equals(t.getConcreteClassName()))
                .filter(t -> !t.hasProperty("type") || !"OUTER".equals(t.getProperty("type").getStringValue()))
                .filter(t -> t.hasProperty("num") && t.getProperty("num").getStringValue() != null)
                .filter(t -> NUMBER_PATTERN.matcher(Objects.requireNonNull(t.getProperty("num").getStringValue())).matches())
                .map(t -> new BigInteger(Objects.requireNonNull(t.getProperty("num").getStringValue())))
                .max(BigInteger::compareTo).orElse(BigInteger.ZERO);
    }

    /**
     * Checks every class and returns -1 when no code qualifies.
     */
    public static BigInteger getProductTreeEntityMaxCode(@NotNull XMLEntityDao xmlEntityDao) {
        return Stream.concat(xmlEntityDao.loadAllNotDeleted("ProductGroup").stream(), xmlEntityDao.loadAllNotDeleted("Product").stream())
                .filter(t -> !t.hasProperty("type") || !"OUTER".equals(t.getProperty("type").getStringValue()))
                .filter(t -> t.hasProperty("code") && t.getProperty("code").getStringValue() != null)
                .filter(t -> NUMBER_PATTERN.matcher(Objects.requireNonNull(t.getProperty("code").getStringValue())).matches())
                .map(t -> new BigInteger(Objects.requireNonNull(t.getProperty("code").getStringValue())))
                .max(BigInteger::compareTo).orElse(BigInteger.ZERO.subtract(BigInteger.ONE));
    }

    public static String formatGroupNum(@NotNull BigInteger num) {
        // Pads to at least four digits, so 7 becomes "0007"; 12345 prints unpadded.
        return String.format("%04d", num);
    }

    public static String formatProductNum(@NotNull BigInteger num) {
        // Five-digit padding: 42 becomes "00042".
        return String.format("%05d", num);
    }

    public static String formatFastCode(@NotNull BigInteger code) {
        // No padding, so 5 stays "5".
        return String.format("%d", code);
    }

}
