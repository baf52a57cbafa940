/*
 * Wraps a log4j Logger so callers log plain strings through the wrapper's own methods, or
 * formatted messages through its five public per-level LevelLogger fields, e.g.
 * log.warn.format("x=%s", x). Each LevelLogger shares the wrapper's Logger and checks its level
 * before formatting, so a disabled level costs no String.format call. Instances come only from the
 * two getLogger factories, and each call builds a new wrapper.
 */
package resto.utils.log4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A thin wrapper over a log4j {@link Logger}: plain messages, and per-level {@link LevelLogger}s
 * with {@link String#format(String, Object...)} messages that are only formatted when enabled.
 */
public final class RestoLogger {

    /** Messages of one level. */
    public static final class LevelLogger {
        private final Logger logger;
        private final Level level;

        private LevelLogger(Logger logger, Level level) {
            this.logger = logger;
            this.level = level;
        }

        public boolean isEnabled() {
            return logger.isEnabledFor(level);
        }

        public void format(@NotNull String fmt, Object... args) {
            format(null, fmt, args);
        }

        public void format(@Nullable Throwable t, @NotNull String fmt, Object... args) {
            // The enabled check comes first, so arguments are formatted only when the message will
            // be written; with no arguments fmt is logged unchanged, so a stray % does no harm.
            if (isEnabled()) {
                logger.log(level, args == null || args.length == 0 ? fmt : String.format(fmt, args), t);
            }
        }

        /** Logs the throwable's message with its stack trace. */
        public void stacktrace(@NotNull Throwable t) {
            if (isEnabled()) {
                logger.log(level, t.getMessage(), t);
            }
        }
    }

    private final Logger logger;

    public final LevelLogger trace;
    public final LevelLogger debug;
    public final LevelLogger info;
    public final LevelLogger warn;
    public final LevelLogger error;

    private RestoLogger(Logger logger) {
        this.logger = logger;
        trace = new LevelLogger(logger, Level.TRACE);
        debug = new LevelLogger(logger, Level.DEBUG);
        info = new LevelLogger(logger, Level.INFO);
        warn = new LevelLogger(logger, Level.WARN);
        error = new LevelLogger(logger, Level.ERROR);
    }

    /** The logger named after the class that calls this method. */
    @NotNull
    public static RestoLogger getLogger() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Frame 0 is this method, so frame 1 is the caller whose class names the logger; if the
        // stack trace is shorter than that, the logger is named after RestoLogger itself.
        String caller = stack.length > 1 ? stack[1].getClassName() : RestoLogger.class.getName();
        return new RestoLogger(Logger.getLogger(caller));
    }

    @NotNull
    public static RestoLogger getLogger(@NotNull Class<?> clazz) {
        return new RestoLogger(Logger.getLogger(clazz));
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }
}
