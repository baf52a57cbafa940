package resto;

import org.jetbrains.annotations.NotNull;

/**
 * Unchecked exception of the server: formatted messages and wrapping of checked exceptions.
 */
public class RestoException extends RuntimeException {

    public RestoException(String message) {
        super(message);
    }

    public RestoException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestoException(Throwable cause) {
        super(cause);
    }

    /** A new exception whose message is {@link String#format(String, Object...)} of the arguments. */
    @NotNull
    public static RestoException format(@NotNull String fmt, Object... args) {
        // With no arguments the text is used as given, so a literal '%' in a plain message does
        // not make String.format throw.
        return new RestoException(args == null || args.length == 0 ? fmt : String.format(fmt, args));
    }

    /**
     * Returns {@code e} itself when it is unchecked, else a {@link RestoException} wrapping it;
     * meant to be used as {@code throw RestoException.rethrow(e)}.
     */
    @NotNull
    public static RuntimeException rethrow(@NotNull Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            // Errors are thrown from here rather than returned, so they are never wrapped in a
            // RestoException.
            throw (Error) e;
        }
        return wrap(e);
    }

    /** A new exception wrapping {@code e}, keeping its message. */
    @NotNull
    public static RestoException wrap(@NotNull Throwable e) {
        // The cause's toString stands in when it has no message, so the message is never null.
        return new RestoException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }
}
