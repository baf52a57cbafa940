/*
 * Finds every Product whose type property reads SERVICE. Then, in batches of up to 2000 ids, it
 * resets the write-off strategy of those services' existing charts in both chart tables, deletes
 * those charts' items, and inserts an empty chart into each table for any service that still lacks
 * one. The product scan runs in memory through the XML DAO, while all chart changes are SQL
 * statements on the shared connection. Within each batch the reset runs before the inserts, and
 * the inserted rows already carry strategy 1 and no items.
 */
package resto.db.upgrade.script.v2_0;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDate;

import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.utils.DateUtils;

/**
 * Миграция для создания технических карт на услуги. Для продуктов типа SERVICE очищает
 * существующие технические карты и создаёт пустые там, где их нет.
 */
public class ServiceAssemblyChartUpgrade extends UpgradeScript {
    /**
     * Both chart tables get the same treatment, and each name is also the prefix of its item
     * table, e.g. AssemblyChart gives AssemblyChartItem.
     */
    private static final Collection<String> CHART_TABLE_NAMES = ImmutableList.of("AssemblyChart", "PreparedAssemblyChart");

    public ServiceAssemblyChartUpgrade() {
    }

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        // Получаем все услуги
        Set<Guid> services = Sets.newHashSet();
        // All products are loaded and filtered in memory, and the set drops duplicate ids. If no
        // product is a service, the batch loop below never runs and nothing is changed.
        List<XMLEntity> products = dao.loadAll("Product", new String[0]);
        for (XMLEntity product : products) {
            if ("SERVICE".equals(product.getProperty("type").getText())) {
                services.add(product.getId());
            }
        }
        Connection connection = getConnection();
        // Guava partition yields consecutive lists of at most 2000 ids, e.g. 4500 services give
        // batches of 2000, 2000 and 500, which keeps each IN list bounded.
        for (Collection<Guid> serviceIds : Iterables.partition(services, 2000)) {
            // Сброс тех. карт
            for (String tableName : CHART_TABLE_NAMES) {
                QueryBuilder queryBuilder = new QueryBuilder(
                        String.format("update %s set writeoffStrategy = 1 where product in ?", tableName),
                        new Object[]{serviceIds});
                queryBuilder.execute(connection);
                // The item subquery selects chart ids from the same chart table, so each item table
                // is matched against its own chart ids.
                queryBuilder = new QueryBuilder(
                        String.format("delete from %sItem where assemblyChart_id in (select id from %s where product in ?)", tableName, tableName),
                        new Object[]{serviceIds});
                queryBuilder.execute(connection);
            }

            // Both inserts below share these values: revision 0, a fixed start date and
            // DateUtils.MAX_DATE as the end.
            int revision = 0;
            Date chartDateFrom = new LocalDate(2009, 1, 1).toDateTimeAtStartOfDay().toDate();
            Date chartDateTo = DateUtils.MAX_DATE;
            // The outer join with c.id is null picks only services that have no row in
            // AssemblyChart, and group by s.id keeps one new chart per service. Ids absent from
            // the entity table get no chart.
            QueryBuilder queryBuilder = new QueryBuilder("insert into AssemblyChart(id, revision, dateFrom, dateTo, product, assembledAmount, " +
                    "directWriteoffStoreSpecification, writeoffStrategy)\n" +
                    "  select NEWID(), ?, ?, ?, s.id, 1, '<r null=\"1\"></r>', 1\n" +
                    "  from entity s\n" +
                    "  left outer join AssemblyChart c on c.product = s.id\n" +
                    "  where s.id in ?\n" +
                    "    and c.id is null\n" +
                    "  group by s.id",
                    new Object[]{revision, chartDateFrom, chartDateTo, serviceIds});
            queryBuilder.executeUpdate(connection);
            queryBuilder = new QueryBuilder("insert into PreparedAssemblyChart(id, revision, dateFrom, dateTo, product, " +
                    "directWriteoffStoreSpecification, writeoffStrategy)\n" +
                    "  select NEWID(), ?, ?, ?, s.id, '<r null=\"1\"></r>', 1\n" +
                    "  from entity s\n" +
                    "  left outer join PreparedAssemblyChart c on c.product = s.id\n" +
                    "  where s.id in ?\n" +
                    "    and c.id is null\n" +
                    "  group by s.id",
                    new Object[]{revision, chartDateFrom, chartDateTo, serviceIds});
            queryBuilder.executeUpdate(connection);
        }
    }

    @Override
    @NotNull
    public String getId() {
        return "ServiceAssemblyChartUpgrade2";
    }
}
