/*
 * Reads upgrade settings from a Properties object and picks the database dialect from a JDBC
 * connection. A columns updater with no options entry for its script and table gets the
 * small-row-count options.
 */
package resto.db.upgrade.properties;

import java.sql.Connection;
import java.util.Properties;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQL10Dialect;
import org.hibernate.dialect.SQLServer2012Dialect;
import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;

/**
 * The upgrader's settings file: upgrade options per script and table
 * (upgrade.options.&lt;scriptId&gt;.&lt;table&gt;=OPTION,OPTION), the rows-per-page default fill factor,
 * and the database the connection leads to.
 */
public class UpgradeSettings implements RestoUpgradeProperties {
    @NotNull
    private final Properties settings;
    @NotNull
    private final Connection connection;

    public UpgradeSettings(@NotNull Properties settings, @NotNull Connection connection) {
        this.settings = settings;
        this.connection = connection;
    }

    @NotNull
    @Override
    public UpgradeOptions getUpgradeOptions(@NotNull String scriptId, @NotNull String table,
                                            boolean isPostgres, boolean columnsUpdater) {
        String propertyName = String.format("upgrade.options.%s.%s", scriptId, table);
        String value = settings.getProperty(propertyName);
        if (value == null && columnsUpdater) {
            return UpgradeOptions.forSmallUpdatedNumberOfRows();
        }
        // Splits on commas with any spaces around them, so "A , B" gives [A, B]. A missing entry
        // gives an empty array.
        return UpgradeOptions.parseFromProperties(value == null ? new String[0] : value.trim().split("\\s*,\\s*"),
                propertyName, isPostgres, columnsUpdater);
    }

    @Override
    public int getDbUpgradeOptionsFillColumnsRowsPerPageDefaultMaxFillFactor() {
        // Defaults to 70 when the key is absent. Surrounding spaces are trimmed, and a non-integer
        // value throws NumberFormatException.
        return Integer.parseInt(settings.getProperty("upgrade.options.fillColumnsRowsPerPage.defaultMaxFillFactor", "70").trim());
    }

    @NotNull
    @Override
    public Dialect getDbVendorDialect() {
        // Any connection not detected as PostgreSQL gets the SQL Server dialect. Each call makes a
        // new dialect.
        return DBUtil.isPostgreSQL(connection) ? new PostgreSQL10Dialect() : new SQLServer2012Dialect();
    }
}
