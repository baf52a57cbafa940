package resto.db.upgrade.updaters;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.utils.log4j.RestoLogger;

/**
 * Класс, реализующий заполнение новых полей таблицы через временную таблицу.
 *
 * {@code TempTableTableProcessor} работает последовательно в три шага:
 * 1. Создание временной таблицы с созданными и заполненными полями
 * 2. Очистка основной таблицы и повторное заполнение её данными, скопированными из временной
 * 3. Удаление временной таблицы
 *
 * Обратите внимание, что в связи с тем, что заполнение новых колонок будет заключаться в полном
 * пересоздании таблицы, данный класс предназначен <b>исключительно</b> для заполнения данных в
 * <b>только созданных колонках</b>, созданных в текущем апгрейде. Если хоть одно из условий не
 * выполняется, будет выброшена ошибка.
 *
 * Замечание: Данный класс применим только для однотранзакционного апгрейда и не применим
 * для частичного апгрейда.
 */
public class TempTableTableProcessor extends SplittingByDateTableProcessor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    TempTableTableProcessor(@NotNull ColumnsUpdater columnsUpdater, @NotNull UpgradeOptions options) {
        super(columnsUpdater, options);
        // The main table is truncated and reloaded, so only newly created columns may be filled;
        // values in columns that existed before would not be recomputed here.
        if (columnsToFill.stream().anyMatch(ColumnDescription::wasExistedBefore)) {
            throw RestoException.format("%s is applicable only for filling new columns",
                    this.getClass().getSimpleName());
        }
        // Rebuilding the whole table cannot be limited to part of the data, so partial upgrades
        // are rejected.
        if (partialUpgrade) {
            throw RestoException.format("%s is not applicable for partial updates",
                    this.getClass().getSimpleName());
        }
        if (!options.isSingleTransaction()) {
            throw RestoException.format("%s can be run in the single transaction mode only",
                    this.getClass().getSimpleName());
        }
    }

    /**
     * Возвращает имя временной таблицы.
     *
     * @return Имя временной таблицы
     */
    @NotNull
    private String getTempTableName() {
        // For example, table "orders" gives the temp table "orders_TempTableTableProcessor".
        return String.format("%s_%s", annotation.table(), this.getClass().getSimpleName());
    }

    /**
     * Запуск обновления таблицы
     */
    @Override
    protected void doUpdate() {
        // The temp table is dropped in finally even when a step fails; by then the main table may
        // already be truncated, so the surrounding single transaction is what keeps its data.
        try {
            // Создаем пустую копию основной таблицы и добавляем в нее новые колонки
            DBUtil.dropTableIfExists(connection, getTempTableName());
            DBUtil.createTableLike(connection, annotation.table(), getTempTableName());
            // New columns are added to the temp table after the copied ones, matching the SELECT *
            // plus value clauses order in getTempSqlQuery.
            createColumns(getTempTableName(), true);
            fillTempTable();

            // Поскольку мы будет фильтровать только по полю типа даты, то проиндексируем его,
            // чтобы увеличить скорость заполнения основной таблицы
            DBUtil.execute(connection, String.format("CREATE INDEX %s_%s ON %s(%s);",
                    getTempTableName(),
                    annotation.dateColumn(),
                    getTempTableName(),
                    annotation.dateColumn()));

            // Очищаем основную таблицу, создаем в ней новые колонки и перезагружаем из временной таблицы все записи
            DBUtil.truncateTable(connection, annotation.table());
            // New columns are added to the main table only after truncation, so no data has to be
            // rewritten in place; they must end up in the same order as in the temp table because
            // the reload uses SELECT *.
            createColumns(annotation.table(), false);
            fillMainTable();
        } finally {
            DBUtil.dropTableIfExists(connection, getTempTableName());
        }
    }

    /**
     * Заполняет данные из основной таблицы во временную
     */
    private void fillTempTable() {
        LOG.info.format("The following SQL-query will be executed to fill temp table:%n%s", getTempSqlQuery());
        // Commits after each month copied into the temp table.
        new QuerySplitterByMonths(annotation.table(), annotation.dateColumn(), getTempTableName(), any -> true)
                .splitAndProcess(connection, (dateFromInclusive, dateToExclusive) -> {

            // No where-clause arguments are added because the temp query has no extra condition:
            // all rows are copied.
            List<Object> sqlArgs = new ArrayList<>(getArgsForColumns());
            sqlArgs.add(dateFromInclusive);
            sqlArgs.add(dateToExclusive);

            new QueryBuilder(getTempSqlQuery(), sqlArgs.toArray())
                    .execute(connection);
        });
    }

    /**
     * Возвращает шаблон заполнения временной таблицы.
     *
     * @return Заготовка SQL-запроса
     */
    @NotNull
    protected String getTempSqlQuery() {
        // The column order of SELECT * followed by the new value clauses must equal the temp
        // table's column order, since INSERT lists no columns.
        return String.format("INSERT INTO %s            \n" +
                        "SELECT *                  \n" +
                        "     , %s                 \n" +
                        "  FROM %s                 \n" +
                        " WHERE ? <= %s AND %s < ? \n" +
                        " ORDER BY %s              \n" +
                        ";                         \n",
                getTempTableName(),
                columnsToFill.stream().map(ColumnDescription::getValueClause).collect(Collectors.joining("\n     , ")),
                annotation.table(),
                annotation.dateColumn(),
                annotation.dateColumn(),
                annotation.dateColumn());
    }

    /**
     * Заполняет данные из временной таблицы в основную
     */
    private void fillMainTable() {
        logSqlQuery();

        // Months are now read from the temp table because the main table is empty after
        // truncation.
        new QuerySplitterByMonths(getTempTableName(), annotation.dateColumn(), annotation.table(), this)
                .splitAndProcess(connection, (dateFromInclusive, dateToExclusive) -> {

            // Only the two date bounds are bound; the copy query has no other placeholders.
            List<Object> sqlArgs = new ArrayList<>();
            sqlArgs.add(dateFromInclusive);
            sqlArgs.add(dateToExclusive);

            new QueryBuilder(getSqlQuery(), sqlArgs.toArray())
                    .execute(connection);
        });
    }

    /**
     * Возвращает шаблон заполнения основной таблицы.
     *
     * @return Заготовка SQL-запроса
     */
    @Override
    @NotNull
    protected String getSqlQuery() {
        // Insertion relies on the main table's new column order matching the temp table's, since
        // both use positional SELECT *.
        return String.format("INSERT INTO %s            \n" +
                        "SELECT *                  \n" +
                        "  FROM %s                 \n" +
                        " WHERE ? <= %s AND %s < ? \n" +
                        " ORDER BY %s              \n" +
                        ";                         \n",
                annotation.table(),
                getTempTableName(),
                annotation.dateColumn(),
                annotation.dateColumn(),
                annotation.dateColumn());
    }
}
