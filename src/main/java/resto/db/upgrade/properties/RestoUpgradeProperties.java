package resto.db.upgrade.properties;

import org.hibernate.dialect.Dialect;
import org.jetbrains.annotations.NotNull;

import resto.core.RestoPropertiesSubset;

/**
 * Upgrade settings. Options are resolved per table and column, with the two flags passed as
 * defaults.
 */
public interface RestoUpgradeProperties extends RestoPropertiesSubset {

    @NotNull
    UpgradeOptions getUpgradeOptions(@NotNull String table, @NotNull String column,
                                     boolean defaultDoInBatches, boolean defaultUseTempTableForData);

    int getDbUpgradeOptionsFillColumnsRowsPerPageDefaultMaxFillFactor();

    @NotNull
    Dialect getDbVendorDialect();

}
