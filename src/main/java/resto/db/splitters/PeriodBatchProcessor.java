package resto.db.splitters;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

/**
 * Processes the rows of one period, [dateFromInclusive, dateToExclusive).
 */
@FunctionalInterface
public interface PeriodBatchProcessor {
    /**
     * The splitter by months passes whole months, e.g. 2024-03-01 and 2024-04-01.
     */
    void processBatch(@NotNull LocalDate dateFromInclusive, @NotNull LocalDate dateToExclusive);
}
