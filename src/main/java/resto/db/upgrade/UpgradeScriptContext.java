package resto.db.upgrade;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.QueryBuilder;
import resto.db.upgrade.helpers.AffectedIndexes;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.db.upgrade.updaters.AbstractTableProcessor;
import resto.localization.LocaleAccessor;
import resto.utils.Exceptions;

/**
 * This class represents a context for a single migration run, both for a descendants of {@link MigrationScript}
 * and for descendants of {@link UpgradeScript}.
 * <p>
 * Usually it's not necessary to create an instance of this class on your own, but you can use an existing
 * instance via specific getters:
 * <ul>
 *     <li>{@link MigrationScript#getUpgradeScriptContext()}</li>
 *     <li>{@link UpgradeScript#getUpgradeScriptContext()}</li>
 * </ul>
 */
public class UpgradeScriptContext {

    /**
     * Null is allowed so a context can exist without a database; getConnection is the only checked
     * way to read it and throws in that case.
     */
    @Nullable
    private final Connection connection;

    @NotNull
    private final String databaseName;

    /**
     * Filled lazily by getXmlDao and then kept for the rest of the run, so later calls reuse the
     * same revision.
     */
    private XMLEntityDao xmlEntityDao;

    /**
     * Set only in the constructor.
     */
    @NotNull
    private String edition;

    private final LocaleAccessor localeAccessor;

    /**
     * One mutable holder per run; callers change it through the returned reference rather than by
     * replacing it.
     */
    @NotNull
    private final AffectedIndexes affectedIndexes = AffectedIndexes.empty();

    /**
     * Outer key is a String, inner map is per table processor; getOptions hands out this live map,
     * so callers add to it directly.
     */
    @NotNull
    private final Map<String, Map<AbstractTableProcessor, UpgradeOptions>> options = new HashMap<>();

    public UpgradeScriptContext(@Nullable Connection connection,
                                @NotNull String databaseName,
                                @NotNull String edition,
                                @NotNull LocaleAccessor localeAccessor) {
        this.connection = connection;
        this.databaseName = databaseName;
        this.edition = edition;
        this.localeAccessor = localeAccessor;
    }

    /**
     * Returns a currently available database connection.
     * If the connection is not created up to the moment of the request, throws an exception (instead of
     * creating a new connection).
     * @return Database connection
     */
    public @NotNull Connection getConnection() {
        // Throws rather than opening a connection, so a script cannot silently run against a
        // connection the context does not own.
        if (this.connection == null) {
            throw Exceptions.illegalState("Database connection is not available");
        }
        return this.connection;
    }

    public @NotNull String getDatabaseName() {
        return databaseName;
    }

    /**
     * Returns an {@link XMLEntityDao} that can be used to read XML data from the migrated database.
     * The DAO is created on first request for the revision following the current database revision.
     * @return An {@link XMLEntityDao} that can be used to read XML data from the migrated database.
     */
    protected @NotNull XMLEntityDao getXmlDao() {
        if (xmlEntityDao == null) {
            // Takes the single revision row; the value is cast to int, so the column must map to
            // an Integer.
            int revision = (int) new QueryBuilder("select revision from DBVersion").uniqueResult(getConnection(), 0);
            // The DAO reads data for the next revision: with DBVersion at 41 it is created for 42.
            xmlEntityDao = new XMLEntityDao(getConnection(), ++revision);
        }
        return xmlEntityDao;
    }

    public @NotNull String getEdition() {
        return edition;
    }

    /**
     * Returns an instance of the localization accessor for the current upgrade run.
     * @return An instance of the localization accessor.
     */
    public LocaleAccessor getLocaleAccessor() {
        return localeAccessor;
    }

    /**
     * Returns a holder for indexes, affected by this upgrade script. The structure contains two maps:
     * one for removed indexes, another for created ones.
     * Keys of those maps are {@link IndexDescription} instances describing one or more columns an index
     * covers. Values of the maps contain a name of the index.
     * @return A holder for indexes, affected by this upgrade script.
     */
    public @NotNull AffectedIndexes getAffectedIndexes() {
        return affectedIndexes;
    }

    public @NotNull Map<String, Map<AbstractTableProcessor, UpgradeOptions>> getOptions() {
        return options;
    }
}
