/*
 * Deletes every entity row of type Order, CafeSession or UsersPreferences with one SQL statement
 * run through a Spring JdbcTemplate.
 */
package resto.db.upgrade.script.v1_5;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import resto.db.upgrade.UpgradeScript;

/**
 * Удаляем старые объекты фронта из базы данных
 */
public class DropOldFrontObjects extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {

        // The true flag suppresses close, so JdbcTemplate leaves the script's shared connection
        // open.
        SingleConnectionDataSource dataSource = new SingleConnectionDataSource(getConnection(), true);
        JdbcTemplate template = new JdbcTemplate(dataSource);
        template.execute("delete from entity where type in ('Order', 'CafeSession', 'UsersPreferences')");

    }
}
