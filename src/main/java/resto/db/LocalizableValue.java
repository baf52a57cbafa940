package resto.db;

import org.jetbrains.annotations.Nullable;

import resto.localization.LocalizationUtil;

/**
 * A text that is either typed in by a user ({@code customValue}) or taken from a resource
 * ({@code currentResourceId}, which starts out as {@code defaultResourceId}). Stored in entity XML
 * as an element with {@code cls="LocalizableValue"} holding these three properties.
 */
public final class LocalizableValue {
    @Nullable
    private final String customValue;
    @Nullable
    private final String defaultResourceId;
    @Nullable
    private final String currentResourceId;

    /**
     * There are no checks; any of the three may be null.
     */
    public LocalizableValue(@Nullable String customValue, @Nullable String defaultResourceId, @Nullable String currentResourceId) {
        this.customValue = customValue;
        this.defaultResourceId = defaultResourceId;
        this.currentResourceId = currentResourceId;
    }

    /**
     * The text shown for the value: the current resource's text in the run's locale when a
     * resource is set, else the custom value.
     */
    @Nullable
    public String getValue() {
        // A set current resource wins even when a custom value exists. The default resource id is
        // not read here, and the result is null when both the resource and the custom value are
        // null.
        return currentResourceId != null ? LocalizationUtil.getMessage(currentResourceId) : customValue;
    }

    @Override
    public String toString() {
        return "LocalizableValue[customValue=" + customValue + ", defaultResourceId=" + defaultResourceId
                + ", currentResourceId=" + currentResourceId + "]";
    }
}
