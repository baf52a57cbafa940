/*
 * Creates a PostgreSQL database of its own for each instance, seeded with DBVersion at revision 41
 * and an entity table, and offers small JDBC helpers plus a way to run UpgradeRunner against it.
 * Tests store entities, record which upgrade scripts count as already executed, then call upgrade,
 * which writes a temporary settings file that points at this database. close shuts the connection
 * and force-drops the database, so every instance must be closed.
 */
package resto.db.upgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A PostgreSQL database of a test's own, with DBVersion and entity, on which the upgrader's start
 * runs; dropped on close.
 */
public class TestDatabase implements AutoCloseable {
    private static final String SERVER = "jdbc:postgresql://localhost:5432/";

    /**
     * A random UUID without hyphens makes the name unique per instance and valid as an unquoted
     * identifier, which matters because it is spliced into CREATE and DROP DATABASE.
     */
    public final String name = "upgrade_test_" + UUID.randomUUID().toString().replace("-", "");
    public final Connection connection;

    public TestDatabase() throws SQLException {
        // CREATE DATABASE needs a connection to a database that already exists; this one to
        // postgres is closed right after.
        try (Connection admin = DriverManager.getConnection(SERVER + "postgres", "postgres", "");
             Statement statement = admin.createStatement()) {
            statement.execute("CREATE DATABASE " + name);
        }
        // stringtype=unspecified makes the driver send strings untyped, so the server casts them
        // to column types such as uuid.
        connection = DriverManager.getConnection(SERVER + name + "?stringtype=unspecified", "postgres", "");
        execute("CREATE TABLE DBVersion (revision int NOT NULL, dbVendor varchar(32))");
        // Tests overwrite this revision and vendor with UPDATE to set up other starting states.
        execute("INSERT INTO DBVersion VALUES (41, 'postgres')");
        execute("CREATE TABLE entity (id uuid PRIMARY KEY, type varchar(255) NOT NULL, xml text, revision int NOT NULL, "
                + "deleted boolean NOT NULL DEFAULT false, lastModifyNode uuid)");
    }

    public void execute(String sql, Object... args) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            statement.execute();
        }
    }

    public List<Map<String, Object>> rows(String sql, Object... args) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int column = 1; column <= resultSet.getMetaData().getColumnCount(); column++) {
                        row.put(resultSet.getMetaData().getColumnLabel(column), resultSet.getObject(column));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    public Object value(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = rows(sql, args);
        // Returns null when there are no rows, and also when the first column holds SQL NULL, so
        // the two cases cannot be told apart.
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    /** Stores an entity row whose XML is {@code <r>innerXml</r>}. */
    public UUID entity(String type, String innerXml) throws SQLException {
        UUID id = UUID.randomUUID();
        execute("INSERT INTO entity (id, type, xml, revision, deleted) VALUES (?, ?, ?, 1, false)",
                id, type, "<r>" + innerXml + "</r>");
        return id;
    }

    public String xml(UUID id) throws SQLException {
        return (String) value("SELECT xml FROM entity WHERE id = ?", id);
    }

    /** Records every upgrade script as executed except the given ones, which the next start runs. */
    public void markExecutedExcept(Class<?>... pending) throws Exception {
        // With no arguments every listed script is recorded as executed.
        Set<Class<?>> pendingClasses = new HashSet<>(Arrays.asList(pending));
        // IF NOT EXISTS lets this run when the table already exists; because ExecutedScript is the
        // primary key, a second call inserts duplicate ids and fails.
        execute("CREATE TABLE IF NOT EXISTS UpgradeScripts (ExecutedScript varchar(100) PRIMARY KEY, ExecutionDate timestamp, buildNumber varchar(255))");
        for (UpgradeScript script : UpgradeRunner.createConfiguration().getUpgradeScripts()) {
            if (!pendingClasses.contains(script.getClass())) {
                execute("INSERT INTO UpgradeScripts (ExecutedScript, ExecutionDate) VALUES (?, now())", script.getId());
            }
        }
    }

    /** Runs the upgrader's start with these settings lines added to the connection's; returns its status. */
    public int upgrade(String... settings) throws Exception {
        Path file = Files.createTempFile("upgrade", ".properties");
        try {
            List<String> lines = new ArrayList<>(Arrays.asList(
                    "db.url=" + SERVER + name, "db.user=postgres", "db.password=", "locale=en"));
            lines.addAll(Arrays.asList(settings));
            Files.write(file, lines);
            return UpgradeRunner.run(file.toString());
        } finally {
            // The finally block deletes the settings file whether the run returns or throws.
            Files.delete(file);
        }
    }

    @Override
    public void close() throws SQLException, IOException {
        // The test connection is closed first because PostgreSQL will not drop a database while
        // sessions are open on it; WITH (FORCE) also ends any other sessions still attached.
        connection.close();
        try (Connection admin = DriverManager.getConnection(SERVER + "postgres", "postgres", "");
             Statement statement = admin.createStatement()) {
            statement.execute("DROP DATABASE " + name + " WITH (FORCE)");
        }
    }
}
