package resto.db.upgrade.script.v5_3;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.utils.Pair;

/**
 * Moves the storage specification text out of PreparedAssemblyChartItem into its own table, then
 * points every item at the new row by id.
 */
public class CreateStoreSpecificationEntityUpgrade extends UpgradeScript
{
    /**
     * SQL Server cannot group or compare text/ntext columns, so the text is converted to
     * nvarchar(max) in both queries.
     */
    @Language("SQL")
    private static final String COPY_SQL_MSSSQL =
            // для каждой спецификации хранения
            "insert into StoreSpecificationEntity(id, storeSpecification, dateTo, revision)\n" +
                // создаем её собственную сущность. GUID - любой
            "     select newid()                                                           \n" +
                // текст спецификации приводим к nvarchar(max)
            "          , convert(nvarchar(max), ci.storeSpecification) as storeSpec        \n" +
                // dateTo - максимальная дата техкарты, если её нет - 2500-01-01
            "          , coalesce(max(ch.dateTo), '2500-01-01 00:00:00') as dateTo         \n" +
                // ревизия
            "          , 0                                                                 \n" +
                // из таблицы техкарт
            "       from PreparedAssemblyChart ch                                          \n" +
                // соединяем с позициями техкарт
            " inner join PreparedAssemblyChartItem ci on ci.assemblyChart_id = ch.id       \n" +
                // пропускаем те, где нет спецификации хранения
            "      where ci.storeSpecification is not null                                 \n" +
                // группируем по спецификации хранения
            "   group by convert(nvarchar(max), ci.storeSpecification)                     \n" +
                // сортировка по дате
            "   order by dateTo                                                         \n";

    /**
     * On PostgreSQL the text is grouped and compared directly. uuid_generate_v4 requires the
     * uuid-ossp extension.
     */
    @Language("SQL")
    private static final String COPY_SQL_POSTGRES =
        // для каждой спецификации хранения
        "insert into StoreSpecificationEntity(id, storeSpecification, dateTo, revision)\n" +
            // создаем её собственную сущность. GUID - любой
            "     select uuid_generate_v4()                                                \n" +
            // текст спецификации
            "          , ci.storeSpecification as storeSpec                                \n" +
            // dateTo - максимальная дата техкарты, если её нет - 2500-01-01
            "          , coalesce(max(ch.dateTo),'2500-01-01 00:00:00') as dateTo          \n" +
            // ревизия
            "          , 0                                                                 \n" +
            // из таблицы техкарт
            "       from PreparedAssemblyChart ch                                          \n" +
            // соединяем с позициями техкарт
            " inner join PreparedAssemblyChartItem ci on ci.assemblyChart_id = ch.id       \n" +
            // пропускаем те, где нет спецификации хранения
            "      where ci.storeSpecification is not null                                 \n" +
            // группируем по спецификации хранения
            "   group by ci.storeSpecification                                             \n" +
            // сортировка по дате
            "   order by dateTo                                                            \n";

    /**
     * Joins back by the text itself. This works only because the copy left one row per distinct
     * specification.
     */
    @Language("SQL")
    public static final String COPY_BACK_ID_MSSQL
            // перенесем ID сюда
       = "update PreparedAssemblyChartItem                                              \n" +
            // перенесем ID (ключ на спецификацию хранения SpecEntity)
         "   set storeSpecificationEntity = StoreSpecificationEntity.id                 \n" +
            // из StoreSpecificationEntity, куда выше всё скопировали
         "  from StoreSpecificationEntity                                               \n" +
            // совпадение спецификаций хранения, сравниваем как nvarchar(max)
         " where convert(nvarchar(max), PreparedAssemblyChartItem.storeSpecification) = \n" +
         "       convert(nvarchar(max), StoreSpecificationEntity.storeSpecification)    \n";

    @Language("SQL")
    public static final String COPY_BACK_ID_POSTGRES
            // перенесем ID сюда
        = "update PreparedAssemblyChartItem                             \n" +
            // перенесем ID (ключ на спецификацию хранения SpecEntity)
        "   set storeSpecificationEntity = StoreSpecificationEntity.id\n" +
            // из StoreSpecificationEntity, куда выше всё скопировали
        "  from StoreSpecificationEntity                              \n" +
            // совпадение спецификаций хранения
        " where PreparedAssemblyChartItem.storeSpecification  =       \n" +
        "       StoreSpecificationEntity.storeSpecification           \n";

    /**
     * Order matters: the table is created, the rows are copied, then the column is added and
     * filled, and only after that is the old text column dropped. Running the last step early
     * would lose the data.
     */
    @Override
    public void runUpgradeScript() throws Exception
    {
        // если нет таблицы, то ничего не делаем
        if (! DBUtil.tableExists(getConnection(), "PreparedAssemblyChartItem"))
            return;

        final String dateTypeName = DBUtil.getDateTimeTypeName(getConnection());
        final String guidTypeName = DBUtil.getGuidTypeName(getConnection());
        final String textTypeName = DBUtil.getTextTypeName(getConnection());

        // cоздаем таблицу где будем хранить спецификации хранения
        DBUtil.createOrAlterTable(getConnection(), "StoreSpecificationEntity",
                Pair.create("id", guidTypeName + " not null primary key"),
                Pair.create("storeSpecification", textTypeName + " not null"),
                Pair.create("dateTo", dateTypeName + " not null"),
                Pair.create("lastModifyNode", guidTypeName),
                Pair.create("revision", "int not null"));

        // выбираем SQL запрос, куда мы копировали
        final String copyXmlSql = DBUtil.isPostgreSQL(getConnection()) ? COPY_SQL_POSTGRES : COPY_SQL_MSSSQL;
        // The insert is not guarded, so running it twice would add duplicate rows.
        executeUpdate(copyXmlSql);

        // создаем поле, куда мы перенесем ID спецификации из новой таблицы
        DBUtil.createColumnIfNotExists(getConnection(), "PreparedAssemblyChartItem",
                                       "storeSpecificationEntity",
                                       DBUtil.getGuidTypeName(getConnection()));

        // выбираем SQL запрос, куда мы копировали обратно
        final String copyIdBackSql = DBUtil.isPostgreSQL(getConnection()) ? COPY_BACK_ID_POSTGRES : COPY_BACK_ID_MSSQL;
        executeUpdate(copyIdBackSql);

        // удаляем старое поле со спецификацией хранения
        DBUtil.dropColumnIfExists(getConnection(), "PreparedAssemblyChartItem", "storeSpecification");
    }
}
