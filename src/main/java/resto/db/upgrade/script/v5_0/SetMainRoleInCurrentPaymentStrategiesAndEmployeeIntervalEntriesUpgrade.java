/*
 * Backfills a main role into payment strategies, and through them into attendance entries,
 * schedule items and user action events, as a database upgrade step for either PostgreSQL or SQL
 * Server. runUpgradeScript first adds any missing target columns, then chooses one of two parallel
 * sets of SQL texts by dialect and runs them in a fixed order. The first update writes an XML
 * specification holding the employee's mainRole into current payment strategies. The next three
 * read that role back out of the specifications and copy it onto rows whose start time falls
 * inside a strategy's date range. A final dialect-neutral update gives every strategy still
 * lacking a specification an XML document whose mainRole is marked null.
 */
package resto.db.upgrade.script.v5_0;

import java.sql.Connection;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Each data query below has a SQL Server form and a PostgreSQL form. The pairs differ only in how
 * the XML is parsed, how strings are joined and whether the extracted role is cast, so a change to
 * one form has to be mirrored in its partner.
 */
public class SetMainRoleInCurrentPaymentStrategiesAndEmployeeIntervalEntriesUpgrade extends UpgradeScript {
    /**
     * Builds the specification from the first mainRole element in the XML of the employee's User
     * entity. It only touches strategies that have no specification and a dateTo later than now.
     * Past strategies, and strategies whose dateTo is NULL (the comparison is then unknown), are
     * left for the final placeholder update. The COALESCE test drops users whose mainRole is
     * missing or empty.
     */
    @Language("SQL")
    private static final String MSSQL_UPDATE_PAYMENTSTRATEGIES_QUERY =
            "UPDATE PaymentStrategy                                                                         \n" +
            "SET    specification = '<r><mainRole>' + mainrole + '</mainRole><items></items></r>'           \n" +
            "FROM   ( SELECT    id,                                                                         \n" +
            "                   CONVERT(xml, \"xml\").value('(/r/mainRole)[1]', 'varchar(36)') \"mainRole\" \n" +
            "         FROM      entity                                                                      \n" +
            "         WHERE     \"type\"='User'                                                             \n" +
            "       ) tmp                                                                                   \n" +
            "WHERE      specification IS NULL                                                               \n" +
            "       AND PaymentStrategy.employee = tmp.id                                                   \n" +
            "       AND current_timestamp < PaymentStrategy.dateTo                                          \n" +
            "       AND COALESCE(mainRole, '') <> ''                                                        \n";

    /**
     * Same update as the SQL Server form. xpath returns an XML array, so its text form is the
     * value wrapped in braces, and the LTRIM/RTRIM calls strip them. For example, an array text of
     * '{abc}' becomes 'abc'. varchar(38) leaves room for a 36-character value plus the two braces.
     */
    @Language("SQL")
    private static final String POSTGRESQL_UPDATE_PAYMENTSTRATEGIES_QUERY =
            "UPDATE PaymentStrategy                                                                                                                 \n" +
            "SET    specification = CONCAT('<r><mainRole>', mainrole, '</mainRole><items></items></r>')                                             \n" +
            "FROM   ( SELECT    id,                                                                                                                 \n" +
            "                   RTRIM(LTRIM(CAST(xpath('(/r/mainRole)[1]/text()', CAST(\"xml\" as xml)) AS varchar(38)), '{'), '}') \"mainrole\"    \n" +
            "         FROM      entity                                                                                                              \n" +
            "         WHERE     \"type\"='User'                                                                                                     \n" +
            "       ) tmp                                                                                                                           \n" +
            "WHERE      specification IS NULL                                                                                                       \n" +
            "       AND PaymentStrategy.employee = tmp.id                                                                                           \n" +
            "       AND current_timestamp < PaymentStrategy.dateTo                                                                                  \n" +
            "       AND COALESCE(mainRole, '') <> ''                                                                                                \n";

    /**
     * Copies a strategy's mainRole onto attendance entries of the same employee whose datefrom
     * lies in the half-open range from the strategy's dateFrom up to, but not including, its
     * dateTo. An entry starting exactly at dateTo therefore does not match that strategy. Every
     * strategy with a specification is read, including those that already had one before this
     * step. A null-marked mainRole yields an empty string and is skipped by the COALESCE test.
     * Only entries whose role is still NULL change, so roles set earlier are kept.
     */
    @Language("SQL")
    private static final String MSSQL_UPDATE_ATTENDANCES_QUERY =
            "UPDATE EmployeeAttendanceEntry                                                                                 \n" +
            "SET    \"role\" = mainrole                                                                                     \n" +
            "FROM   ( SELECT    datefrom, dateto, employee,                                                                 \n" +
            "                   CONVERT(xml, \"specification\").value('(/r/mainRole)[1]', 'varchar(36)') \"mainrole\"       \n" +
            "         FROM      PaymentStrategy                                                                             \n" +
            "         WHERE     specification IS NOT NULL                                                                   \n" +
            "       ) tmp                                                                                                   \n" +
            "WHERE      \"role\" IS NULL                                                                                    \n" +
            "       AND EmployeeAttendanceEntry.employee = tmp.employee                                                     \n" +
            "       AND EmployeeAttendanceEntry.datefrom >= tmp.dateFrom AND EmployeeAttendanceEntry.datefrom < tmp.dateto  \n" +
            "       AND COALESCE(tmp.mainRole, '') <> ''                                                                    \n";

    /**
     * PostgreSQL form of the attendance update. The trimmed text is cast to uuid before it is
     * assigned to role. A null-marked mainRole has no text node, so xpath gives an empty array
     * whose text '{}' trims to '' and is filtered out.
     */
    @Language("SQL")
    private static final String POSTGRESQL_UPDATE_ATTENDANCES_QUERY =
            "UPDATE EmployeeAttendanceEntry                                                                                                                 \n" +
            "SET    \"role\" = CAST(mainrole AS uuid)                                                                                                       \n" +
            "FROM   ( SELECT    datefrom, dateto, employee,                                                                                                 \n" +
            "                   RTRIM(LTRIM(CAST(xpath('(/r/mainRole)[1]/text()', CAST(\"specification\" as xml)) AS varchar(38)), '{'), '}') \"mainrole\"  \n" +
            "         FROM PaymentStrategy                                                                                                                  \n" +
            "         WHERE specification IS NOT NULL                                                                                                       \n" +
            "       ) tmp                                                                                                                                   \n" +
            "WHERE      \"role\" IS NULL                                                                                                                    \n" +
            "       AND EmployeeAttendanceEntry.employee = tmp.employee                                                                                     \n" +
            "       AND EmployeeAttendanceEntry.datefrom >= tmp.datefrom AND EmployeeAttendanceEntry.datefrom < tmp.dateto                                  \n" +
            "       AND COALESCE(tmp.mainRole, '') <> ''                                                                                                    \n";

    /**
     * Same matching as the attendance update, applied to schedule items through their dateFrom.
     * Only items with a NULL role that fall inside a strategy's half-open date range of the same
     * employee are changed.
     */
    @Language("SQL")
    private static final String MSSQL_UPDATE_SCHEDULEITEMS_QUERY =
            "UPDATE EmployeeScheduleItem                                                                                    \n" +
            "SET    \"role\" = mainrole                                                                                     \n" +
            "FROM   ( SELECT    datefrom, dateto, employee,                                                                 \n" +
            "                   CONVERT(xml, \"specification\").value('(/r/mainRole)[1]', 'varchar(36)') \"mainrole\"       \n" +
            "         FROM      PaymentStrategy                                                                             \n" +
            "         WHERE     specification IS NOT NULL                                                                   \n" +
            "       ) tmp                                                                                                   \n" +
            "WHERE      \"role\" IS NULL                                                                                    \n" +
            "       AND EmployeeScheduleItem.employee = tmp.employee                                                        \n" +
            "       AND EmployeeScheduleItem.dateFrom >= tmp.datefrom AND EmployeeScheduleItem.dateFrom < tmp.dateto        \n" +
            "       AND COALESCE(tmp.mainRole, '') <> ''                                                                        \n";

    /**
     * PostgreSQL form of the schedule item update, with the same brace trimming and uuid cast as
     * the other PostgreSQL queries.
     */
    @Language("SQL")
    private static final String POSTGRESQL_UPDATE_SCHEDULEITEMS_QUERY =
            "UPDATE EmployeeScheduleItem                                                                                                                \n" +
            "SET    \"role\" = CAST(mainrole AS uuid)                                                                                                   \n" +
            "FROM ( SELECT  datefrom, dateto, employee,                                                                                                 \n" +
            "               RTRIM(LTRIM(CAST(xpath('(/r/mainRole)[1]/text()', CAST(\"specification\" as xml)) AS varchar(38)), '{'), '}') \"mainrole\"  \n" +
            "       FROM    PaymentStrategy                                                                                                             \n" +
            "       WHERE   specification IS NOT NULL) tmp                                                                                              \n" +
            "WHERE      \"role\" IS NULL                                                                                                                \n" +
            "       AND EmployeeScheduleItem.employee = tmp.employee                                                                                    \n" +
            "       AND EmployeeScheduleItem.datefrom >= tmp.datefrom AND EmployeeScheduleItem.datefrom < tmp.dateto                                    \n" +
            "       AND COALESCE(tmp.mainRole, '') <> ''                                                                                                \n";

    /**
     * Restricted to UserActionEvent rows whose dtype is 'PSCE'. These rows are linked to a
     * strategy through their "user" column rather than an employee column. Their dateopened is the
     * timestamp tested against the strategy's half-open date range.
     */
    @Language("SQL")
    private static final String MSSQL_UPDATE_PERSONALSESSIONCLOSEDEVENTS_QUERY =
            "UPDATE UserActionEvent                                                                                     \n" +
            "SET    \"role\" = mainrole                                                                                 \n" +
            "FROM   ( SELECT    datefrom, dateto, employee,                                                             \n" +
            "                   CONVERT(xml, \"specification\").value('(/r/mainRole)[1]', 'varchar(36)') \"mainrole\"   \n" +
            "         FROM      PaymentStrategy                                                                         \n" +
            "         WHERE     specification IS NOT NULL                                                               \n" +
            "       ) tmp                                                                                               \n" +
            "WHERE      \"role\" IS NULL                                                                                \n" +
            "       AND dtype = 'PSCE'                                                                                  \n" +
            "       AND UserActionEvent.\"user\" = tmp.employee                                                         \n" +
            "       AND UserActionEvent.dateopened >= tmp.datefrom AND UserActionEvent.dateopened < tmp.dateto          \n" +
            "       AND COALESCE(tmp.mainRole, '') <> ''                                                                \n";

    /**
     * PostgreSQL form of the event update. The dtype filter, the "user" join and the dateopened
     * range test are the same as in the SQL Server form.
     */
    @Language("SQL")
    private static final String POSTGRESQL_UPDATE_PERSONALSESSIONCLOSEDEVENTS_QUERY =
            "UPDATE UserActionEvent                                                                                                                         \n" +
            "SET    \"role\" = CAST(mainrole AS uuid)                                                                                                       \n" +
            "FROM   ( SELECT    datefrom, dateto, employee,                                                                                                 \n" +
            "                   RTRIM(LTRIM(CAST(xpath('(/r/mainRole)[1]/text()', CAST(\"specification\" as xml)) AS varchar(38)), '{'), '}') \"mainrole\"  \n" +
            "         FROM      PaymentStrategy                                                                                                             \n" +
            "         WHERE     specification IS NOT NULL                                                                                                   \n" +
            "       ) tmp                                                                                                                                   \n" +
            "WHERE      \"role\" IS NULL                                                                                                                    \n" +
            "       AND dtype = 'PSCE'                                                                                                                      \n" +
            "       AND UserActionEvent.\"user\" = tmp.employee                                                                                             \n" +
            "       AND UserActionEvent.dateopened >= tmp.datefrom AND UserActionEvent.dateopened < tmp.dateto                                              \n" +
            "       AND COALESCE(tmp.mainRole, '') <> ''                                                                                                    \n";

    /**
     * Gives every strategy that still has no specification a document with a null-marked mainRole
     * and empty items, so no strategy is left with a NULL specification. It must run after the
     * first update, which only fills strategies whose specification is NULL and would otherwise
     * find none.
     */
    @Language("SQL")
    private static final String SQL_SET_OTHER_PAYMENTSTRATEGIES_SPECIFICATION =
            "UPDATE PaymentStrategy                                                 \n" +
            "SET    specification='<r><mainRole null=\"1\"/><items></items></r>'    \n" +
            "WHERE  specification IS NULL                                           \n";

    /**
     * The name handed to UpgradeScript is not the class name: it carries a trailing 2.
     */
    public SetMainRoleInCurrentPaymentStrategiesAndEmployeeIntervalEntriesUpgrade() {
        super("SetMainRoleInCurrentPaymentStrategiesAndEmployeeIntervalEntriesUpgrade2");
    }

    /**
     * The steps depend on each other. Column creation precedes the updates that write those
     * columns. The strategy update precedes the three copying updates, which read only strategies
     * whose specification is not NULL. The placeholder update comes last.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        // Here the connection is used for dialect detection and column creation; the data changes
        // go through executeUpdate.
        Connection connection = getConnection();
        // Any database that DBUtil does not report as PostgreSQL takes the SQL Server path,
        // including its types and query forms.
        boolean isPostgre = DBUtil.isPostgreSQL(connection);

        // Each column is created only when it is missing, so a database that already has some of
        // these columns skips only that DDL and still receives the data updates.
        if (!DBUtil.columnExists(connection, "PaymentStrategy", "specification")) {
            // specification holds the XML document as a plain string column, text on PostgreSQL
            // and ntext on SQL Server. The queries convert it to XML only when they read it.
            String columnType = isPostgre ? "text" : "ntext";
            DBUtil.createColumn(connection, "PaymentStrategy", "specification", columnType, true);
        }

        // The GUID type name is fetched once and shared by all three role columns, since every one
        // of them receives the same extracted mainRole value.
        String guidTypeName = DBUtil.getGuidTypeName(connection);
        if (!DBUtil.columnExists(connection, "EmployeeAttendanceEntry", "role")) {
            DBUtil.createColumn(connection, "EmployeeAttendanceEntry", "role", guidTypeName, true);
        }
        if (!DBUtil.columnExists(connection, "EmployeeScheduleItem", "role")) {
            DBUtil.createColumn(connection, "EmployeeScheduleItem", "role", guidTypeName, true);
        }
        if (!DBUtil.columnExists(connection, "UserActionEvent", "role")) {
            DBUtil.createColumn(connection, "UserActionEvent", "role", guidTypeName, true);
        }

        // Both branches run the same four updates in the same order, strategies first, so the
        // copying queries see the specifications written a step earlier.
        if (isPostgre) {
            executeUpdate(POSTGRESQL_UPDATE_PAYMENTSTRATEGIES_QUERY);
            executeUpdate(POSTGRESQL_UPDATE_ATTENDANCES_QUERY);
            executeUpdate(POSTGRESQL_UPDATE_SCHEDULEITEMS_QUERY);
            executeUpdate(POSTGRESQL_UPDATE_PERSONALSESSIONCLOSEDEVENTS_QUERY);
        } else {
            executeUpdate(MSSQL_UPDATE_PAYMENTSTRATEGIES_QUERY);
            executeUpdate(MSSQL_UPDATE_ATTENDANCES_QUERY);
            executeUpdate(MSSQL_UPDATE_SCHEDULEITEMS_QUERY);
            executeUpdate(MSSQL_UPDATE_PERSONALSESSIONCLOSEDEVENTS_QUERY);
        }
        // A plain XML literal with no dialect-specific functions, so one statement serves both
        // databases. Placing it after the dialect branch keeps it behind the specification
        // backfill.
        executeUpdate(SQL_SET_OTHER_PAYMENTSTRATEGIES_SPECIFICATION);
    }
}
