/*
 * Renders query rows as tab-separated text: a header line, then one line per row, with rows joined
 * by the platform line separator. An empty list gives an empty string.
 */
package resto.db.upgrade.helpers;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class LoggingHelper {

    private LoggingHelper() {
    }

    public static @NotNull String formatResultSet(@NotNull List<Map<String, Object>> resultSet) {
        return formatResultSet(resultSet, Integer.MAX_VALUE);
    }

    public static @NotNull String formatResultSet(@NotNull List<Map<String, Object>> resultSet, int rowsLimit) {
        if (resultSet.isEmpty()) {
            return "";
        }
        // Only the first row's keys form the header. Columns line up only if every row map
        // iterates its keys in the same order.
        String header = String.join("\t", resultSet.get(0).keySet());
        String data = resultSet.stream()
                .limit(rowsLimit)
                .map(it -> it.values().stream()
                        .map(val -> val instanceof Date ? String.format("%tF %<tT", (Date) val) : String.valueOf(val))
                        .collect(Collectors.joining("\t"))
                ).collect(Collectors.joining(System.lineSeparator()));
        return header + System.lineSeparator() + data;
    }
}
