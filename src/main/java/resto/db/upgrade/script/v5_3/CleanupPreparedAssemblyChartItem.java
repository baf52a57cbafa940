package resto.db.upgrade.script.v5_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Сжимает таблицу PreparedAssemblyChartItem (только для SQL Server).
 */
public class CleanupPreparedAssemblyChartItem extends UpgradeScript
{
    // размер пакета для DBCC CLEANTABLE
    private static final int BATCH_SIZE = 50000;

    @Override
    public void runUpgradeScript() throws Exception
    {
        // DBCC is SQL Server syntax, so PostgreSQL is skipped.
        if (DBUtil.isPostgreSQL(getConnection()))
            return;

        // Database id 0 means the current database. Space is reclaimed in batches of BATCH_SIZE
        // rows.
        executeUpdate(String.format("DBCC CLEANTABLE (0, 'PreparedAssemblyChartItem', %d)", BATCH_SIZE));
    }

}
