/*
 * Updates the annotated table one month of dates at a time instead of in a single statement. It
 * logs the query and creates the columns, then lets a month splitter walk the date column. For
 * each half-open range it runs one UPDATE built from the columns to fill and an optional extra
 * filter.
 */
package resto.db.upgrade.updaters;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.QueryBuilder;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.properties.UpgradeOptions;

/**
 * Класс, реализующий перебор записей таблицы БД месяц за месяцем.
 * Применим в тех случаях, когда в таблице большой объем записей
 *
 * Для установки признака перебора записей по месяцу в аннотации указывается поле даты записи
 */
public class MonthlyTableProcessor extends SplittingByDateTableProcessor {
    MonthlyTableProcessor(@NotNull ColumnsUpdater columnsUpdater, @NotNull UpgradeOptions options) {
        super(columnsUpdater, options);
    }

    /**
     * Запуск обновления таблицы
     */
    @Override
    protected void doUpdate() {
        logSqlQuery();
        createColumns(annotation.table(), false);

        // The splitter hands over each month as a half-open range [from, to), which matches the ?
        // <= column AND column < ? test, so no row falls into two ranges.
        new QuerySplitterByMonths(annotation.table(), annotation.dateColumn(), this).splitAndProcess(connection,
                (dateFromInclusive, dateToExclusive) -> {

            // Argument order must follow placeholder order in getSqlQuery: SET values first, then
            // the two dates, then the filter's arguments. For example, one column with argument x
            // and a filter with argument y give [x, from, to, y].
            List<Object> sqlArgs = new ArrayList<>(getArgsForColumns());
            sqlArgs.add(dateFromInclusive);
            sqlArgs.add(dateToExclusive);
            sqlArgs.addAll(getArgsForWhereClause());

            new QueryBuilder(getSqlQuery(), sqlArgs.toArray())
                    .execute(connection);
        });
    }

    /**
     * Возвращает шаблон запроса.
     *
     * @return Заготовка SQL-запроса
     */
    @Override
    @NotNull
    protected String getSqlQuery() {
        return String.format("UPDATE %s                 \n" +
                        "   SET %s                 \n" +
                        " WHERE ? <= %s AND %s < ? \n" +
                        "%s",
                annotation.table(),
                columnsToFill.stream()
                        .map(column -> String.format("%s = %s", column.getName(), column.getValueClause()))
                        .collect(Collectors.joining("\n     , ")),
                annotation.dateColumn(),
                annotation.dateColumn(),
                whereDescription != null
                        ? String.format("   AND (%s)%n;", whereDescription.getWhereClause())
                        : ";");
    }
}
