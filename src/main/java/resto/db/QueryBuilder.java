package resto.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * SQL text with {@code ?} placeholders and the arguments bound to them. Arguments are always
 * bound as JDBC parameters: a {@link Guid} as a {@link java.util.UUID} on PostgreSQL and as its
 * text elsewhere, a {@link Date} as a {@link Timestamp}, an enum by its name, a collection (as in
 * {@code id IN ?}) as a parenthesized list of its items.
 */
public class QueryBuilder {

    /** Gets the whole result set of a query; the callback moves through the rows itself. */
    public interface DbCursorProc {
        void process(ResultSet rs) throws SQLException;
    }

    /**
     * The text and the arguments only ever grow through append. The nth argument belongs to the
     * nth placeholder found outside quotes.
     */
    private final StringBuilder query = new StringBuilder();
    private final List<Object> args = new ArrayList<>();

    public QueryBuilder() {
    }

    public QueryBuilder(@Language("SQL") @NotNull String sql, Object... args) {
        append(sql, args);
    }

    /** Appends the text as is (no separator is added) and its arguments. */
    @NotNull
    public QueryBuilder append(@NotNull String sql, Object... args) {
        query.append(sql);
        // A bare null literal passed as the varargs arrives as a null array, and nothing is added.
        // To bind a single null, pass (Object) null.
        if (args != null) {
            Collections.addAll(this.args, args);
        }
        return this;
    }

    @NotNull
    public String getQuery() {
        return query.toString();
    }

    @NotNull
    public Object[] getArgs() {
        return args.toArray();
    }

    /** Runs the statement; returns true when its first result is a result set. */
    public boolean execute(@NotNull Connection connection) {
        // Try-with-resources closes the statement even when execute throws.
        try (PreparedStatement statement = prepare(connection)) {
            return statement.execute();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /** Runs the statement and returns the number of rows it changed. */
    public int executeUpdate(@NotNull Connection connection) {
        try (PreparedStatement statement = prepare(connection)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /** Runs the query and hands its result set to {@code proc}. */
    public void executeQuery(@NotNull Connection connection, @NotNull DbCursorProc proc) {
        try (PreparedStatement statement = prepare(connection);
             ResultSet rs = statement.executeQuery()) {
            proc.process(rs);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * The first column of the first row, or {@code defaultValue} when there is no row or the value
     * is null. A number is returned as the class of a numeric default (e.g. a bigint count as an
     * Integer for a default of 0), since the databases differ in the types they return.
     */
    @Nullable
    public Object uniqueResult(@NotNull Connection connection, @Nullable Object defaultValue) {
        // A one-element array serves as the holder, because the lambda can only capture
        // effectively final variables.
        final Object[] result = {defaultValue};
        executeQuery(connection, rs -> {
            if (rs.next()) {
                final Object value = rs.getObject(1);
                if (value != null) {
                    result[0] = value;
                }
            }
        });
        // A value is converted only when it and the default are numbers of different classes and
        // the default is an Integer or Long. For example, a Long count of 5 with a default of 0
        // returns the Integer 5. A Double default gets the value unconverted. intValue wraps
        // values beyond the int range.
        if (defaultValue instanceof Number && result[0] instanceof Number && result[0].getClass() != defaultValue.getClass()) {
            final Number number = (Number) result[0];
            if (defaultValue instanceof Integer) {
                return number.intValue();
            }
            if (defaultValue instanceof Long) {
                return number.longValue();
            }
        }
        return result[0];
    }

    /** The first column of the one and only row (null when its value is null). */
    @Nullable
    public Object uniqueResultStrict(@NotNull Connection connection) {
        final Object[] result = new Object[1];
        executeQuery(connection, rs -> {
            if (!rs.next()) {
                throw RestoException.format("The query returned no rows: %s", this);
            }
            result[0] = rs.getObject(1);
            // This second next() is what detects a second row; a result with two rows fails here.
            if (rs.next()) {
                throw RestoException.format("The query returned more than one row: %s", this);
            }
        });
        return result[0];
    }

    @NotNull
    private PreparedStatement prepare(@NotNull Connection connection) throws SQLException {
        final List<Object> values = new ArrayList<>();
        // expandCollections fills values, so its count matches the placeholders in the expanded
        // text.
        final PreparedStatement statement = connection.prepareStatement(expandCollections(values));
        try {
            bind(statement, DBUtil.isPostgreSQL(connection), values.toArray());
        } catch (SQLException | RuntimeException e) {
            statement.close();
            throw e;
        }
        return statement;
    }

    /**
     * The SQL text with each {@code ?} whose argument is a collection (as in {@code id IN ?})
     * turned into a parenthesized list of placeholders; the arguments to bind, collections spread
     * out, go into {@code values}. Quoted text is skipped.
     */
    @NotNull
    private String expandCollections(@NotNull List<Object> values) {
        // When there is no collection argument, the text and the argument list are used unchanged.
        if (args.stream().noneMatch(arg -> arg instanceof Collection)) {
            values.addAll(args);
            return getQuery();
        }
        final StringBuilder sql = new StringBuilder();
        char quote = 0;
        int next = 0;
        for (char c : query.toString().toCharArray()) {
            // Inside quotes, placeholders are not counted. A doubled quote ('') closes the text
            // and reopens it at once, so the state stays right.
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '?' && next < args.size() && args.get(next) instanceof Collection) {
                final Collection<?> items = (Collection<?>) args.get(next++);
                values.addAll(items);
                // For example, a list of three items becomes "(?, ?, ?)" and adds three values in
                // the collection's iteration order.
                sql.append("(").append(String.join(", ", Collections.nCopies(items.size(), "?"))).append(")");
                continue;
            } else if (c == '?' && next < args.size()) {
                values.add(args.get(next++));
            }
            sql.append(c);
        }
        return sql.toString();
    }

    /** Binds the arguments to the statement's parameters in order, converting them as described above. */
    static void bind(@NotNull PreparedStatement statement, boolean postgres, Object... args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            // JDBC parameters are numbered from 1.
            statement.setObject(i + 1, toJdbcValue(args[i], postgres));
        }
    }

    @Nullable
    private static Object toJdbcValue(@Nullable Object value, boolean postgres) {
        if (value instanceof Guid) {
            // A PostgreSQL uuid column needs a UUID object; other databases get the canonical
            // text.
            return postgres ? ((Guid) value).toUUID() : value.toString();
        }
        // The java.sql date types are already JDBC values and pass unchanged. A plain
        // java.util.Date becomes a Timestamp, so its time of day is kept to the millisecond.
        if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)
                && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            // name() is used rather than toString(), so an overridden toString never changes the
            // stored value.
            return ((Enum<?>) value).name();
        }
        return value;
    }

    @NotNull
    private RestoException failure(@NotNull SQLException e) {
        // The message carries the SQL text and the arguments, as toString gives them, after the
        // driver's message.
        return new RestoException(String.format("%s%nSQL: %s", e.getMessage(), this), e);
    }

    /** The SQL text, followed by the arguments when there are any. */
    @Override
    public String toString() {
        // Collections appear here as single arguments, before being spread into placeholders.
        return args.isEmpty() ? getQuery() : getQuery() + "\nArguments: " + Arrays.toString(args.toArray());
    }
}
