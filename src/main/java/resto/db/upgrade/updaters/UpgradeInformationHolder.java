/*
 * Holds what a table processor needs for one accelerated upgrade: the script and its connection,
 * the annotation, the columns to fill, an optional filter and a partial-upgrade flag, all for
 * subclasses to read.
 */
package resto.db.upgrade.updaters;

import java.sql.Connection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;

abstract class UpgradeInformationHolder {
    @NotNull
    protected final UpgradeScript upgradeScript;
    @NotNull
    protected final Connection connection;
    @NotNull
    protected AcceleratedUpgrade annotation;
    @NotNull
    protected final List<ColumnDescription> columnsToFill;
    /**
     * When null, the generated queries have no extra filter.
     */
    @Nullable
    protected WhereDescription whereDescription;
    protected boolean partialUpgrade;

    protected UpgradeInformationHolder(@NotNull UpgradeScript upgradeScript,
                                     @Nullable AcceleratedUpgrade annotation,
                                     @NotNull List<ColumnDescription> columnsToFill,
                                     @Nullable WhereDescription whereDescription,
                                     boolean partialUpgrade) {
        this.upgradeScript = upgradeScript;
        // The connection is read once here, so later calls use the one the script returned at
        // construction.
        connection = upgradeScript.getConnection();
        this.annotation = annotation;
        this.columnsToFill = columnsToFill;
        this.whereDescription = whereDescription;
        this.partialUpgrade = partialUpgrade;
    }
}
