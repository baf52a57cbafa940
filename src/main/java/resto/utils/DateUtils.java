package resto.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Date constants and helpers. Dates are taken in the JVM's time zone.
 * The {@link DateFormat} constants are not thread-safe; the upgrader uses them from one thread.
 */
public final class DateUtils {

    /**
     * 1 ms = 1,000,000 ns, so dividing a nanosecond difference by this gives milliseconds.
     */
    public static final long NANOS_PER_MILLI = 1_000_000L;

    /** The earliest date the server stores: 1900-01-01 00:00. */
    public static final Date MIN_DATE = toDate(LocalDate.of(1900, 1, 1));

    /** The date that stands for "no end": 2100-01-01 00:00. */
    public static final Date MAX_DATE = toDate(LocalDate.of(2100, 1, 1));

    /** Day.month.year, e.g. 15.03.2012. */
    public static final DateFormat DATE_FORMAT = strictFormat("dd.MM.yyyy");

    /** The general date-time text of .NET clients, e.g. 15.03.2012 9:05:00. */
    public static final DateFormat CSHARP_TO_LONG_DATE_FORMATTER = strictFormat("dd.MM.yyyy H:mm:ss");

    /** Date and time to the second as stored in entity XML, e.g. 2012-03-15T09:05:00. */
    public static final FastDateFormat DATETIME_FORMAT_WITH_SECONDS = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss");

    /** Chronological order; null comes first. */
    public static final Comparator<Date> DATE_COMPARATOR = Comparator.nullsFirst(Comparator.naturalOrder());

    private DateUtils() {
    }

    private static Date toDate(LocalDate date) {
        // Midnight is taken in the JVM zone when the class loads. Changing the default zone later
        // does not move MIN_DATE or MAX_DATE.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static DateFormat strictFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Parsing is non-lenient, so 31.02.2012 fails instead of rolling over to 02.03.2012.
        format.setLenient(false);
        return format;
    }

    @Contract("null -> null; !null -> !null")
    @Nullable
    public static Date copyDate(@Nullable Date date) {
        return date == null ? null : new Date(date.getTime());
    }

    public static int currentYear() {
        // This is the current year in the JVM's default zone.
        return LocalDate.now().getYear();
    }

    /** True when both dates are given and the first is later than the second. */
    public static boolean isAfter(@Nullable Date date, @Nullable Date other) {
        // Null on either side gives false, so isAfter and isBefore can both be false. Neither is
        // the negation of the other.
        return date != null && other != null && date.after(other);
    }

    /** True when both dates are given and the first is earlier than the second. */
    public static boolean isBefore(@Nullable Date date, @Nullable Date other) {
        return date != null && other != null && date.before(other);
    }

    @NotNull
    public static LocalDateTime toLocalDateTime(@NotNull Date date) {
        // The conversion uses the JVM zone, the same zone as MIN_DATE and MAX_DATE.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
