/*
 * Adds a varchar(50) scheduleType column to PaymentStrategy if it is missing. It then fills the
 * column for each strategy whose employee is a User entity with a non-empty mainRole, copying the
 * scheduleType from that role's entity XML. The User and role XML are cast to XML, and value()
 * reads the first matching node.
 */
package resto.db.upgrade.script.v3_4;

import java.sql.PreparedStatement;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
* Добавляет в таблицу PaymentStrategy колонку scheduleType и заполняет ее значением scheduleType
* основной роли (mainRole) сотрудника.
*/

public class PaymentStrategyChangesUpgrade extends UpgradeScript {


    /**
     * A strategy whose employee has no mainRole, or whose role entity is missing, joins no row and
     * keeps its previous scheduleType, which is NULL for a newly added column.
     */
    final static private String UPDATE_SCRIPT = "" +
        "  UPDATE PaymentStrategy " +
        "     SET scheduleType = CAST(roles.xml as XML).value('(/r/scheduleType)[1]', 'varchar(max)') " +
        "    FROM (SELECT * FROM entity " +
        "           WHERE type = 'User' " +
        "              AND CAST(xml as XML).value('(/r/mainRole)[1]', 'varchar(max)') != '') users, " +
        "          entity roles " +
        "   WHERE users.id = employee " +
        "     AND roles.id = CAST(users.xml as XML).value('(/r/mainRole)[1]', 'varchar(max)')";

    @Override
    public void runUpgradeScript() throws Exception {
        PreparedStatement updateStatement = getConnection().prepareStatement(UPDATE_SCRIPT);
        try {
            // The column must exist before executeUpdate runs, because the UPDATE assigns it.
            DBUtil.createColumnIfNotExists(getConnection(), "PaymentStrategy", "scheduleType", "varchar(50)");
            updateStatement.executeUpdate();
        }
        finally {
            // Closing the statement in finally releases it even when column creation or the update
            // throws.
            if (updateStatement != null) {
                updateStatement.close();
            }
        }
    }
}
