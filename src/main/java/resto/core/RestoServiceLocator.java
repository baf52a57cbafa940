package resto.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.Exceptions;

/**
 * A static registry of the run's services (settings, locale, message source), each registered
 * under the type it is looked up by.
 */
public final class RestoServiceLocator {

    /**
     * Concurrent map, so registration and lookup need no locking; it rejects null keys and values.
     */
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private RestoServiceLocator() {
    }

    /** Registers (or replaces) the service looked up by {@code type}. */
    public static <T> void register(@NotNull Class<T> type, @NotNull T service) {
        // The cast checks the service against the type at registration, so a mismatched object
        // fails here rather than at lookup. A second registration under the same type replaces the
        // first.
        SERVICES.put(type, type.cast(service));
    }

    /** The service registered under {@code type}; throws when there is none. */
    @NotNull
    public static <T> T get(@NotNull Class<T> type) {
        T service = tryGet(type);
        if (service == null) {
            throw Exceptions.illegalState("No service is registered for %s", type.getName());
        }
        return service;
    }

    /** The service registered under {@code type}, or null. */
    @Nullable
    public static <T> T tryGet(@NotNull Class<T> type) {
        // An absent type gives null, which the cast passes through.
        return type.cast(SERVICES.get(type));
    }

    /** Removes every registered service (for tests and between runs). */
    public static void clear() {
        SERVICES.clear();
    }
}
