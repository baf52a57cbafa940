package resto.db;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.DateInterval;
import resto.utils.Exceptions;

/**
 * Converts Java values to and from the XML form of entities: an element per value, {@code null="1"}
 * for null, the text for atomic values, {@code <i>} items for collections and {@code <k>}/{@code <v>}
 * pairs for maps.
 */
public final class XMLConverter {
    /**
     * Shared instance; the converter keeps no state.
     */
    public static final XMLConverter INSTANCE = new XMLConverter();

    /**
     * Both "1" and "true" read as null, but only "1" is written.
     */
    public static final String NULL_ATTRIBUTE = "null";
    public static final String CLASS_ATTRIBUTE = "cls";
    public static final String ROOT_ELEMENT = "r";
    public static final String ITEM_ELEMENT = "i";
    public static final String KEY_ELEMENT = "k";
    public static final String VALUE_ELEMENT = "v";

    /** Dates are written as local date-time text with milliseconds, e.g. 2024-03-10T09:00:00.000. */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private XMLConverter() {
    }

    /** The XML text of the value under a root element {@code <r>}. */
    @NotNull
    public String getXml(@Nullable Object value) {
        final Element root = DocumentHelper.createElement(ROOT_ELEMENT);
        write(root, value);
        return toXml(root);
    }

    /**
     * Reads the element as a value of the given type: an atomic type (String, boolean, int, long,
     * BigDecimal, Guid, Date, an enum), {@link LocalizableValue} or {@link DateInterval}. A null
     * element gives null.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T read(@NotNull Element element, @NotNull Class<T> type) {
        // Checked first, so a null-marked element gives null for every type, composite ones
        // included.
        if (isNull(element)) {
            return null;
        }
        // A plain-text element would otherwise read as an object with all parts null. An element
        // with no children and blank text still passes and gives such an object.
        if ((type == LocalizableValue.class || type == DateInterval.class)
                && element.elements().isEmpty() && !element.getTextTrim().isEmpty()) {
            throw Exceptions.illegalArgument("<%s> holds a plain value, not a %s", element.getName(), type.getSimpleName());
        }
        if (type == LocalizableValue.class) {
            return (T) new LocalizableValue(readChild(element, "customValue", String.class),
                    readChild(element, "defaultResourceId", String.class),
                    readChild(element, "currentResourceId", String.class));
        }
        if (type == DateInterval.class) {
            return (T) new DateInterval(readChild(element, "from", Date.class), readChild(element, "to", Date.class));
        }
        // Untrimmed text goes in, so String values keep surrounding whitespace.
        return (T) fromText(element.getText(), type);
    }

    @Nullable
    private <T> T readChild(@NotNull Element element, @NotNull String name, @NotNull Class<T> type) {
        final Element child = element.element(name);
        // A missing child leaves that part null.
        return child == null ? null : read(child, type);
    }

    /** Writes the value into the element: its text, items or pairs, or the null mark. */
    private void write(@NotNull Element element, @Nullable Object value) {
        // A null value gets only the mark. An empty collection or map gives an element with no
        // children, which is not read as null.
        if (value == null) {
            element.addAttribute(NULL_ATTRIBUTE, "1");
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                write(element.addElement(ITEM_ELEMENT), item);
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Each pair is a k element directly followed by its v element, in the map's
                // iteration order.
                write(element.addElement(KEY_ELEMENT), entry.getKey());
                write(element.addElement(VALUE_ELEMENT), entry.getValue());
            }
        } else {
            element.setText(toText(value));
        }
    }

    /** Whether the element is marked {@code null="1"}. */
    public static boolean isNull(@NotNull Element element) {
        final String mark = element.attributeValue(NULL_ATTRIBUTE);
        return "1".equals(mark) || "true".equals(mark);
    }

    /** The text of an atomic value. */
    @NotNull
    public static String toText(@NotNull Object value) {
        if (value instanceof String || value instanceof Boolean || value instanceof Integer || value instanceof Long
                || value instanceof Guid) {
            return value.toString();
        }
        if (value instanceof BigDecimal) {
            // Plain form avoids the exponent: a value 1E+3 is written as "1000".
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            // Written in the JVM's zone without an offset and read back in the reader's zone, so a
            // different zone shifts the instant.
            return formatDate((Date) value);
        }
        if (value instanceof Enum) {
            // The constant name matches Enum.valueOf in fromText; renaming a constant makes stored
            // XML unreadable.
            return ((Enum<?>) value).name();
        }
        throw Exceptions.illegalArgument("No XML form for a value of %s: %s", value.getClass().getName(), value);
    }

    /** Reads the text of an atomic value of the given type; blank text gives null for all but strings. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Nullable
    private static Object fromText(@NotNull String text, @NotNull Class<?> type) {
        if (type == String.class) {
            // Strings are neither trimmed nor turned into null, so "" stays "".
            return text;
        }
        final String s = text.trim();
        // Blank text gives null even for boolean.class and int.class, which a caller unboxing the
        // result must allow for.
        if (s.isEmpty()) {
            return null;
        }
        if (type == Boolean.class || type == boolean.class) {
            // Any text except "true" (case-blind) reads as false, so "1" gives false.
            return Boolean.valueOf(s);
        }
        if (type == Integer.class || type == int.class) {
            // Number texts that do not parse throw NumberFormatException from here.
            return Integer.valueOf(s);
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(s);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(s);
        }
        if (type == Guid.class) {
            return Guid.parseUUID(s);
        }
        if (type == Date.class) {
            return parseDate(s);
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) type, s);
        }
        throw Exceptions.illegalArgument("Cannot read %s from XML text '%s'", type.getName(), text);
    }

    /**
     * The element's XML text on one line, without a declaration; empty elements are written with
     * an end tag ({@code <r></r>}), as stored in the database.
     */
    @NotNull
    public static String toXml(@NotNull Element element) {
        // Trimming stays off so String text keeps its whitespace; expanded empty elements give
        // <r></r>, the stored form.
        final OutputFormat format = OutputFormat.createCompactFormat();
        format.setSuppressDeclaration(true);
        format.setExpandEmptyElements(true);
        format.setTrimText(false);
        format.setNewlines(false);
        format.setIndent(false);
        final StringWriter out = new StringWriter();
        try {
            final XMLWriter writer = new XMLWriter(out, format);
            writer.write(element);
            writer.flush();
        } catch (IOException e) {
            throw RestoException.wrap(e);
        }
        return out.toString();
    }

    /** Parses the XML text and returns a copy of its root element that belongs to no document. */
    @NotNull
    public static Element parse(@NotNull String xml) {
        try {
            // The copy is detached from the parsed document, so the caller can add it to another
            // one.
            return SAXReader.createDefault().read(new StringReader(xml)).getRootElement().createCopy();
        } catch (DocumentException e) {
            // The message holds the whole XML text as well as the parser's message.
            throw new RestoException(String.format("Cannot parse XML: %s%n%s", e.getMessage(), xml), e);
        }
    }

    @NotNull
    private static String formatDate(@NotNull Date date) {
        return DATE_FORMAT.format(LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()));
    }

    /**
     * Parses a date written by {@link #formatDate(Date)}; also takes ISO texts with an offset or
     * without the fraction, a space instead of the 'T', or a date alone.
     */
    @NotNull
    private static Date parseDate(@NotNull String text) {
        // A space separator is accepted: "2024-03-10 09:00:00.000" reads as
        // "2024-03-10T09:00:00.000".
        final String s = text.trim().replace(' ', 'T');
        try {
            // Ten characters means a date alone, e.g. "2024-03-10", taken as the start of that day
            // in the JVM's zone.
            if (s.length() == 10) {
                return Date.from(LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant());
            }
            // The date's own hyphens come before the 'T', so a '-' after it marks an offset, e.g.
            // "...T09:00:00-05:00". Text without a 'T' that is not ten long takes this branch and
            // fails to parse.
            if (s.endsWith("Z") || s.lastIndexOf('+') > 0 || s.lastIndexOf('-') > s.indexOf('T')) {
                return Date.from(OffsetDateTime.parse(s).toInstant());
            }
            // Seconds and fraction are optional here, e.g. "2024-03-10T09:00".
            return Date.from(LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            throw Exceptions.illegalArgument("Not a date: '%s'", text);
        }
    }
}
