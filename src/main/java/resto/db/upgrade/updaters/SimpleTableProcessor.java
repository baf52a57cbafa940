/*
 * Fills the target columns of the annotated table with a single UPDATE over all rows, or only over
 * rows matching the optional filter, and can only be built for single-transaction upgrades.
 */
package resto.db.upgrade.updaters;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.QueryBuilder;
import resto.db.upgrade.properties.UpgradeOptions;

/**
 * Класс, реализующий простое обновление записей таблицы БД в одной транзакции.
 */
public class SimpleTableProcessor extends AbstractTableProcessor {
    SimpleTableProcessor(@NotNull ColumnsUpdater columnsUpdater, @NotNull UpgradeOptions options) {
        super(columnsUpdater, options);
        // Throwing from the constructor means no instance exists when the upgrade is not in
        // single-transaction mode.
        if (!options.isSingleTransaction()) {
            throw RestoException.format("%s can be run in the single transaction mode only",
                    this.getClass().getSimpleName());
        }
    }

    @Override
    protected void doUpdate() {
        logSqlQuery();
        createColumns(annotation.table(), false);

        // Values for the SET placeholders come before the filter's values, matching their order in
        // the query text.
        List<Object> sqlArgs = new ArrayList<>(getArgsForColumns());
        sqlArgs.addAll(getArgsForWhereClause());

        new QueryBuilder(getSqlQuery(), sqlArgs.toArray())
                .execute(connection);
    }

    /**
     * Возвращает шаблон запроса. Если задано условие отбора, оно добавляется в запрос.
     *
     * @return Заготовка SQL-запроса
     */
    @Override
    @NotNull
    protected String getSqlQuery() {
        // Without a filter no WHERE is added, so every row of the table is updated; each column
        // becomes name = value clause, and the clauses are joined by commas.
        return String.format(
                "UPDATE %s   \n" +
                        "   SET %s   \n" +
                        "%s",
                annotation.table(),
                columnsToFill.stream()
                        .map(column -> String.format("%s = %s", column.getName(), column.getValueClause()))
                        .collect(Collectors.joining("\n     , ")),
                whereDescription != null
                        ? String.format(" WHERE %s%n;", whereDescription.getWhereClause())
                        : ";");
    }
}
