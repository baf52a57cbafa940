package resto.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.common.base.Function;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers over Guava functions.
 */
public final class Functions {

    private Functions() {
    }

    /**
     * A new map (in the source's order) whose keys are the source's keys transformed by the
     * function, with the same values; two keys transformed to equal keys are an error.
     */
    @NotNull
    public static <K1, K2, V> Map<K2, V> transformKeys(@NotNull Map<K1, V> map, @NotNull Function<? super K1, K2> function) {
        // A LinkedHashMap keeps the source map's iteration order.
        Map<K2, V> result = new LinkedHashMap<>();
        for (Map.Entry<K1, V> entry : map.entrySet()) {
            K2 key = function.apply(entry.getKey());
            // Checked with containsKey rather than by put's return value, so a duplicate is caught
            // even when the first value is null.
            if (result.containsKey(key)) {
                throw Exceptions.illegalArgument("Duplicate key after transformation: %s", key);
            }
            result.put(key, entry.getValue());
        }
        return result;
    }
}
