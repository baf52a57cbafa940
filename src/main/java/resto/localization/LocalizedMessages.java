package resto.localization;

import org.jetbrains.annotations.NotNull;

/**
 * A localized text known by its resource id; the generated resource enums implement it.
 */
public interface LocalizedMessages {

    /**
     * This is the key looked up in the bundles. The generated enums return their constant name.
     */
    @NotNull
    String getResId();
}
