/*
 * Lists the strategies for filling columns during an upgrade and ties each one to the
 * AbstractTableProcessor subclass that carries it out. As an UpgradeOptions.Option, a chosen
 * constant hands callers that class through getTableProcessorClass, which never returns null.
 */
package resto.db.upgrade.properties;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.updaters.AbstractTableProcessor;
import resto.db.upgrade.updaters.MonthlyRowsPerPageTableProcessor;
import resto.db.upgrade.updaters.MonthlyTableProcessor;
import resto.db.upgrade.updaters.SimpleTableProcessor;
import resto.db.upgrade.updaters.TempTableTableProcessor;

public enum ColumnsUpdaterAlgorithm implements UpgradeOptions.Option {
    FILL_COLUMNS_AT_ONCE(SimpleTableProcessor.class),
    FILL_COLUMNS_PER_MONTH(MonthlyTableProcessor.class),
    FILL_COLUMNS_ROWS_PER_PAGE(MonthlyRowsPerPageTableProcessor.class),
    FILL_COLUMNS_USING_TEMPTABLE(TempTableTableProcessor.class);

    @NotNull
    private final Class<? extends AbstractTableProcessor> tableProcessorClass;

    ColumnsUpdaterAlgorithm(@NotNull Class<? extends AbstractTableProcessor> tableProcessorClass) {
        this.tableProcessorClass = tableProcessorClass;
    }

    @NotNull
    public Class<? extends AbstractTableProcessor> getTableProcessorClass() {
        return tableProcessorClass;
    }

    @Override
    public String toString() {
        // Prints the constant's declared name, such as FILL_COLUMNS_PER_MONTH, so the text matches
        // the identifier.
        return name();
    }
}
