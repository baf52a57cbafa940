/*
 * Moves report rows from SessionZReport into SessionFullReport and then drops the old table, using
 * SQL Server DDL. It returns at once when the old table is absent, creates the new table only if
 * it is missing, copies the rows whose id is not yet present, and finally drops the old table.
 * Because creation is conditional and the copy skips existing ids, a run that stops after the
 * insert can be repeated without duplicate keys.
 */
package resto.db.upgrade.script.v1_4;

import java.sql.Connection;
import java.sql.SQLException;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

public class SessionZReportRenameUpgrade extends UpgradeScript {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String OLD_TABLE_NAME = "SessionZReport";

    private static final String NEW_TABLE_NAME = "SessionFullReport";

    /**
     * The columns mirror those selected from the old table. revision is NOT NULL here, which is
     * why the migration replaces a null revision with 0.
     */
    private static final String TABLE_CREATION_SCRIPT =
            "CREATE TABLE [" + NEW_TABLE_NAME + "](\n" +
                    "[id] [uniqueidentifier] NOT NULL,\n" +
                    "[lastModifyNode] [uniqueidentifier] NULL,\n" +
                    "[revision] [int] NOT NULL,\n" +
                    "[date] [datetime] NOT NULL,\n" +
                    "[department] [uniqueidentifier] NULL,\n" +
                    "[htmlText] [ntext] NULL,\n" +
                    "[sessionId] [uniqueidentifier] NULL,\n" +
                    "PRIMARY KEY NONCLUSTERED \n" +
                    "(\n" +
                    "[id] ASC\n" +
                    ")WITH (PAD_INDEX  = OFF, STATISTICS_NORECOMPUTE  = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS  = ON, ALLOW_PAGE_LOCKS  = ON) ON [PRIMARY]\n" +
                    ") ON [PRIMARY] TEXTIMAGE_ON [PRIMARY]";

    /**
     * ISNULL(s.revision, 0) turns a null revision into 0 so the row fits the NOT NULL column. The
     * NOT IN subquery skips ids that were already copied.
     */
    private static final String DATA_MIGRATION_SCRIPT =
            "insert into " + NEW_TABLE_NAME + "\n" +
                    "(id, lastModifyNode, revision, date, department, htmlText, sessionId)\n" +
                    "(\n" +
                    "select s.id, s.lastModifyNode, ISNULL(s.revision, 0), s.date, s.department, s.htmlText, s.sessionId\n" +
                    "from " + OLD_TABLE_NAME + " s\n" +
                    "where s.id not in (select id from " + NEW_TABLE_NAME + "))";

    private static final String DROP_OLD_TABLE_SCRIPT = "drop table " + OLD_TABLE_NAME;

    @Override
    public void runUpgradeScript() throws SQLException {
        Connection connection = getConnection();
        // A missing old table means there is nothing to move, including the case where an earlier
        // run already dropped it.
        if (!DBUtil.tableExists(connection, OLD_TABLE_NAME)) {
            return;
        }
        if (!DBUtil.tableExists(connection, NEW_TABLE_NAME)) {
            DBUtil.execute(connection, TABLE_CREATION_SCRIPT);
        }
        DBUtil.execute(connection, DATA_MIGRATION_SCRIPT);
        // The drop comes after the insert so that the rows are copied before their source table is
        // removed.
        DBUtil.execute(connection, DROP_OLD_TABLE_SCRIPT);
    }
}
