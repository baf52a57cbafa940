package resto.utils;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * A period between two instants; either end may be open (null). Stored in entity XML as the
 * properties {@code from} and {@code to}.
 */
public final class DateInterval {
    @Nullable
    private final Date dateFrom;
    @Nullable
    private final Date dateTo;

    public DateInterval(@Nullable Date dateFrom, @Nullable Date dateTo) {
        // Date is mutable, so copies are taken on the way in and out. Changing a caller's Date
        // never alters the interval.
        this.dateFrom = dateFrom == null ? null : new Date(dateFrom.getTime());
        this.dateTo = dateTo == null ? null : new Date(dateTo.getTime());
    }

    @Nullable
    public Date getDateFrom() {
        return dateFrom == null ? null : new Date(dateFrom.getTime());
    }

    @Nullable
    public Date getDateTo() {
        return dateTo == null ? null : new Date(dateTo.getTime());
    }

    @Override
    public String toString() {
        // An open end prints as "null", e.g. "[null - Mon Jan 01 ...]".
        return "[" + dateFrom + " - " + dateTo + "]";
    }
}
