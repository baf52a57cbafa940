/*
 * Pairs a raw SQL condition with the arguments for its placeholders; processors add the text to
 * their query and append these arguments after the others.
 */
package resto.db.upgrade.updaters;

import org.jetbrains.annotations.NotNull;

class WhereDescription {
    @NotNull
    private final String whereClause;
    @NotNull
    private final Object[] args;

    public WhereDescription(@NotNull String whereClause, @NotNull Object... args) {
        this.whereClause = whereClause;
        this.args = args;
    }

    @NotNull
    public String getWhereClause() {
        return whereClause;
    }

    @NotNull
    public Object[] getArgs() {
        return args;
    }
}
