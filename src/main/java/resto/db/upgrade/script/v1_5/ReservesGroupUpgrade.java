/*
 * Adds a group column to the Reserve table and fills it in for reserves that have no group. The
 * group is first derived in SQL: each Table entity whose lowercased id appears in a
 * RestaurantSection entity's XML lends that section's /r/group value to every reserve whose
 * reservedTables text contains the same id. Any reserves still without a group then get the id of
 * the first Group entity the XML DAO loads, and their ids are logged. Nothing changes when the
 * table is missing or empty.
 */
package resto.db.upgrade.script.v1_5;

import java.sql.Connection;
import java.util.List;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.utils.log4j.RestoLogger;

/**
 * Заполнение группы для всех существующих заказов без указанной группы.
 */
public class ReservesGroupUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String RESERVE_TABLE_NAME = "Reserve";
    private static final String COUNT_RESERVES_QUERY = "select count(*) from " + RESERVE_TABLE_NAME;
    private static final String CREATE_GROUP_COLUMN_QUERY =
            "alter table " + RESERVE_TABLE_NAME + " add [group] [uniqueidentifier]";
    /**
     * reservedTables is converted to nchar(2000) so LIKE can search it for the table's lowercased
     * id; the is-null condition leaves groups already set untouched.
     */
    private static final String UPDATE_GROUP_COLUMN =
            "update " + RESERVE_TABLE_NAME +"\n" +
            "set [group] = t.groupId\n" +
            "from\n" +
            "(select\n" +
            "LOWER(convert(varchar(255), tabl.id)) strId,\n" +
            "convert(uniqueidentifier, convert(varchar(255), CONVERT(xml,section.xml).query('/r/group/text()'))) groupId\n" +
            "from\n" +
            "entity tabl\n" +
            "inner join entity section on\n" +
            "section.xml like '%'+LOWER(convert(varchar(255), tabl.id))+'%'\n" +
            "and tabl.type = 'Table'\n" +
            "and section.type = 'RestaurantSection') t\n" +
            "where convert(nchar(2000), " + RESERVE_TABLE_NAME + ".reservedTables) like '%'+t.strId+'%'" +
            " and " + RESERVE_TABLE_NAME + ".[group] is null";
    private static final String GET_RESERVES_WITH_NULL_GROUP = "select id from " + RESERVE_TABLE_NAME + " where [group] is null";
    private static final String SET_GROUP_COLUMN_TO_SPECIFIC_VALUE =
            "update " + RESERVE_TABLE_NAME + " set [group] = ? where [group] is null";

    @Override
    public void runUpgradeScript() throws Exception {
        Connection conn = getConnection();
        if (!DBUtil.tableExists(conn, RESERVE_TABLE_NAME)) {
            // резервов нет в БД
            return;
        }
        // An empty table returns here before any schema change, so the group column is added only
        // when at least one reserve exists.
        int reservesCount = (Integer)new QueryBuilder(COUNT_RESERVES_QUERY).uniqueResult(conn, 0);
        if (reservesCount == 0) {
            // резервов нет в БД
            LOG.debug("There are no reserves in DB. Upgrade no needed.");
            return;
        }
        executeUpdate(CREATE_GROUP_COLUMN_QUERY);
        executeUpdate(UPDATE_GROUP_COLUMN);
        // заказы, для которых не удалось сопоставить группу
        new QueryBuilder(GET_RESERVES_WITH_NULL_GROUP).executeQuery(conn, (reserves) -> {
            if (reserves.next()) {
                // если остались резервы, для которых не удалось определить группу, то будем использовать первую попавшуюся
                List<XMLEntity> groups = getXmlDao().loadAll("Group");
                if (groups.isEmpty()) {
                    throw RestoException.format("There are no groups in DB.");
                }
                Guid groupId = groups.iterator().next().getId();
                // Ids are joined with ';' only for the warning: leftovers A and B are logged as
                // 'A;B'.
                StringBuilder reservesToBeUpdated = new StringBuilder();
                reservesToBeUpdated.append(reserves.getObject(1));
                while (reserves.next()) {
                    reservesToBeUpdated.append(';').append(reserves.getObject(1));
                }
                LOG.warn.format("Cannot define group for reserves '%s'. Group will be set to '%s'.", reservesToBeUpdated, groupId);
                // A single update gives the fallback group to all rows still null, which are the
                // same rows the loop listed.
                new QueryBuilder(SET_GROUP_COLUMN_TO_SPECIFIC_VALUE, groupId).executeUpdate(conn);
            }
        });
    }
}
