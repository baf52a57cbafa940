package resto.db.upgrade.properties;

import org.hibernate.dialect.Dialect;
import org.jetbrains.annotations.NotNull;

import resto.core.RestoPropertiesSubset;

/**
 * Upgrade settings. Options are resolved per upgrade script and table; the flags say whether the
 * database is PostgreSQL and whether a columns updater asks.
 */
public interface RestoUpgradeProperties extends RestoPropertiesSubset {

    @NotNull
    UpgradeOptions getUpgradeOptions(@NotNull String scriptId, @NotNull String table,
                                     boolean isPostgres, boolean columnsUpdater);

    int getDbUpgradeOptionsFillColumnsRowsPerPageDefaultMaxFillFactor();

    @NotNull
    Dialect getDbVendorDialect();

}
