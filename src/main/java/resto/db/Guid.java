package resto.db;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * An entity id: an immutable UUID value. Its text form is the lower-case canonical UUID text.
 */
public final class Guid implements Comparable<Guid>, Serializable {
    private static final long serialVersionUID = 1L;

    public static final Guid EMPTY = new Guid(new UUID(0L, 0L));

    /** Byte positions of the MS SQL uniqueidentifier layout (first three groups little-endian). */
    private static final int[] BYTE_ORDER = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};

    @NotNull
    private final UUID uuid;

    /**
     * Package-private: outside this package a Guid comes only from next, named and the parsers.
     */
    Guid(@NotNull UUID uuid) {
        this.uuid = uuid;
    }

    /** A new random id. */
    @NotNull
    public static Guid next() {
        return new Guid(UUID.randomUUID());
    }

    /** The name-based id of the given text: the same name always gives the same id. */
    @NotNull
    public static Guid named(@Nullable String name) {
        // String.valueOf turns null into "null", so named(null) gives the same id as
        // named("null"). nameUUIDFromBytes builds a type 3 (MD5) UUID.
        return new Guid(UUID.nameUUIDFromBytes(String.valueOf(name).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Parses the standard UUID text (any case, optionally in braces); null gives null. Text in
     * single quotes, such as {@code 'mainChart'}, stands for {@link #named(String)} of the text
     * inside.
     *
     * @throws RestoException when the text is not a UUID
     */
    @Nullable
    public static Guid parseUUID(@Nullable String text) {
        if (text == null) {
            return null;
        }
        final String s = text.trim();
        // A lone quote has length 1, so it is not taken as quoted text and goes to fromString,
        // which rejects it.
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
            return named(s.substring(1, s.length() - 1));
        }
        // Braces are stripped only when both are present, and the text inside must still be 36
        // characters long.
        return fromString(s.startsWith("{") && s.endsWith("}") ? s.substring(1, s.length() - 1) : s);
    }

    /** Parses the standard UUID text, as the databases return it; null gives null. */
    @Nullable
    public static Guid fromString(@Nullable String text) {
        if (text == null) {
            return null;
        }
        final String s = text.trim();
        try {
            // UUID.fromString also accepts short groups such as "1-2-3-4-5". Requiring 36
            // characters lets only the full canonical form through.
            if (s.length() == 36) {
                return new Guid(UUID.fromString(s));
            }
        } catch (IllegalArgumentException e) {
            // reported below
        }
        // The message shows the text as given, before trimming.
        throw RestoException.format("Not a GUID: '%s'", text);
    }

    /**
     * Reads the 16 bytes of an MS SQL uniqueidentifier, or the 36 bytes of the UUID text that the
     * PostgreSQL driver returns for a uuid column; null gives null.
     */
    @Nullable
    public static Guid fromByteArray(@Nullable byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Both lengths are accepted, so the 36-byte text is checked before the 16-byte rule.
        if (bytes.length == 36) {
            return fromString(new String(bytes, StandardCharsets.US_ASCII));
        }
        if (bytes.length != 16) {
            throw RestoException.format("A GUID takes 16 bytes, not %d", bytes.length);
        }
        long msb = 0;
        long lsb = 0;
        // Each pass shifts in one byte, taken from the position BYTE_ORDER names. The & 0xff stops
        // a negative byte from setting the high bits by sign extension.
        for (int i = 0; i < 8; i++) {
            msb = (msb << 8) | (bytes[BYTE_ORDER[i]] & 0xff);
            lsb = (lsb << 8) | (bytes[BYTE_ORDER[i + 8]] & 0xff);
        }
        return new Guid(new UUID(msb, lsb));
    }

    /** The 16 bytes of an MS SQL uniqueidentifier; the inverse of {@link #fromByteArray(byte[])}. */
    @NotNull
    public static byte[] toByteArray(@NotNull Guid guid) {
        final byte[] bytes = new byte[16];
        long msb = guid.uuid.getMostSignificantBits();
        long lsb = guid.uuid.getLeastSignificantBits();
        // This runs from the last byte back, because the lowest byte of each long belongs at
        // position 7 and 15. The unsigned shift brings in zeros.
        for (int i = 7; i >= 0; i--) {
            bytes[BYTE_ORDER[i]] = (byte) msb;
            bytes[BYTE_ORDER[i + 8]] = (byte) lsb;
            msb >>>= 8;
            lsb >>>= 8;
        }
        return bytes;
    }

    @NotNull
    public UUID toUUID() {
        return uuid;
    }

    /** The canonical lower-case UUID text. */
    @NotNull
    public String format() {
        return uuid.toString();
    }

    @Override
    public String toString() {
        return format();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Guid && uuid.equals(((Guid) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    /** Orders by the canonical text, which is also PostgreSQL's order of uuid values. */
    @Override
    public int compareTo(@NotNull Guid o) {
        // UUID.compareTo compares signed longs, so an id starting with a digit from 8 to f would
        // sort before one starting with 0 to 7. The text order avoids that and agrees with equals.
        return format().compareTo(o.format());
    }
}
