/*
 * Holds the text of one schema change statement; toString returns that same text, so the object
 * prints as the statement.
 */
package resto.db.upgrade;

import org.jetbrains.annotations.NotNull;

/**
 * One schema change statement.
 */
public final class DdlInfo {
    @NotNull
    private final String ddl;

    public DdlInfo(@NotNull String ddl) {
        this.ddl = ddl;
    }

    @NotNull
    public String getDdl() {
        return ddl;
    }

    @Override
    public String toString() {
        return ddl;
    }
}
