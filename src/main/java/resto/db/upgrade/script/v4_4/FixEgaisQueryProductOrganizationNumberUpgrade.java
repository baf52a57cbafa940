/*
 * Replaces null documentNumber values with the string '1' in EgaisQueryProduct and
 * EgaisQueryOrganization, touching only tables that exist.
 */
package resto.db.upgrade.script.v4_4;

import static resto.db.DBUtil.tableExists;

import resto.db.upgrade.UpgradeScript;

/**
 * Убираем NULL из полей documentNumber
 */
public class FixEgaisQueryProductOrganizationNumberUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (tableExists(getConnection(), "EgaisQueryProduct")) {
            // Rows that already have a documentNumber keep it, so repeated runs change nothing.
            executeUpdate("UPDATE EgaisQueryProduct SET documentNumber = '1' WHERE documentNumber IS NULL;");
        }

        if (tableExists(getConnection(), "EgaisQueryOrganization")) {
            executeUpdate("UPDATE EgaisQueryOrganization SET documentNumber = '1' WHERE documentNumber IS NULL;");
        }
    }
}
