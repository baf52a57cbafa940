package resto.db.upgrade.updaters;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.properties.UpgradeOptions;

/**
 * Base of the processors that fill a table period by period of the annotation's date column.
 */
public abstract class SplittingByDateTableProcessor extends AbstractTableProcessor {

    /**
     * Throws when the annotation names no date column.
     */
    SplittingByDateTableProcessor(@NotNull ColumnsUpdater columnsUpdater, @NotNull UpgradeOptions options) {
        super(columnsUpdater, options);
        // The annotation comes from the superclass constructor, so this check must follow
        // super(...). An empty date column makes construction fail before any filling starts.
        if (annotation.dateColumn().isEmpty()) {
            throw RestoException.format("%s cannot be used. Date column name is not provided in @%s annotation. Table: %s",
                    getClass().getSimpleName(), AcceleratedUpgrade.class.getSimpleName(), annotation.table());
        }
    }
}
