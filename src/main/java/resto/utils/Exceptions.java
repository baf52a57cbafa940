/*
 * Builds IllegalStateException and IllegalArgumentException with formatted messages, so callers
 * can write throw Exceptions.illegalArgument("bad %s", x) and share one formatting rule.
 */
package resto.utils;

import org.jetbrains.annotations.NotNull;

/**
 * Factories of standard exceptions with {@link String#format(String, Object...)} messages.
 */
public final class Exceptions {

    private Exceptions() {
    }

    @NotNull
    public static IllegalStateException illegalState(@NotNull String fmt, Object... args) {
        return new IllegalStateException(format(fmt, args));
    }

    @NotNull
    public static IllegalArgumentException illegalArgument(@NotNull String fmt, Object... args) {
        return new IllegalArgumentException(format(fmt, args));
    }

    private static String format(String fmt, Object[] args) {
        // With no arguments the pattern is used as is, so a literal % in a plain message is not
        // read as a format specifier.
        return args == null || args.length == 0 ? fmt : String.format(fmt, args);
    }
}
