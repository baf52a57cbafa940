/*
 * Mutable description of one column to fill in a given table: its name, SQL type, target
 * nullability, and value clause with bind arguments. It also keeps a snapshot of whether the
 * column existed and was nullable before the upgrade. type and nullable stay null until set.
 * existedBefore and wasNullable stay null until checkExistenceAndNullability runs, which needs the
 * name already set, and reading them earlier returns null despite their NotNull marks.
 */
package resto.db.upgrade.updaters;

import java.sql.Connection;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DBUtil;

class ColumnDescription {
    private final String tableName;
    private String name;
    private @Nullable String type;
    private @Nullable Boolean nullable;
    @Language("SQL")
    private String valueClause;
    /**
     * Bind values for the placeholders in valueClause.
     */
    private Object[] args;
    private @Nullable Boolean existedBefore;
    private @Nullable Boolean wasNullable;

    ColumnDescription(@NotNull String tableName) {
        this.tableName = tableName;
    }

    @NotNull
    String getName() {
        return name;
    }

    void setName(@NotNull String name) {
        this.name = name;
    }

    @Nullable
    String getType() {
        return type;
    }

    void setType(@NotNull String type) {
        this.type = type;
    }

    @Nullable
    Boolean isNullable() {
        return nullable;
    }

    void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    @NotNull
    String getValueClause() {
        return valueClause;
    }

    void setValueClause(@Language("SQL") @NotNull String valueClause) {
        this.valueClause = valueClause;
    }

    @NotNull
    Object[] getArgs() {
        return args;
    }

    void setArgs(@NotNull Object[] args) {
        this.args = args;
    }

    @NotNull
    Boolean wasExistedBefore() {
        return existedBefore;
    }

    @NotNull
    Boolean wasNullable() {
        return wasNullable;
    }

    /**
     * Must be called before the column is created or altered, since it captures the state from
     * before the upgrade.
     */
    void checkExistenceAndNullability(@NotNull final Connection connection) {
        this.existedBefore = DBUtil.columnExists(connection, tableName, name);
        // A missing column counts as nullable because it will be created nullable. Only an
        // existing column is checked for NOT NULL, so a new column gives existedBefore false and
        // wasNullable true.
        this.wasNullable = !this.existedBefore || !DBUtil.isColumnNotNull(connection, tableName, name);
    }
}
