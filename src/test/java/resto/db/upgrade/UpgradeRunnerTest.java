/*
 * Runs UpgradeRunner end to end against TestDatabase instances and checks how scripts are
 * recorded, ordered and migrated. The first test leaves one script pending and upgrades twice,
 * showing that a recorded script does not run again. It then unrecords a script that fails and
 * checks for status 1 and no record. The second test needs no database and checks the configured
 * order; the third sets the vendor to mssql, so the upgrade turns listed int columns into
 * booleans.
 */
package resto.db.upgrade;

import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import resto.RestoException;
import resto.db.upgrade.migrate.MigrationUpgrade;
import resto.db.upgrade.script.v1_4.DeleteOrphanAssemblyCharts;
import resto.db.upgrade.script.v1_4.RenameDefaultFastFoodTable;
import resto.db.upgrade.script.v4_4.PostgresBlobToByteaUpgrade;
import resto.localization.LocaleAccessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpgradeRunnerTest {

    @Test
    void pendingScriptsRunOnceAndAFailureStopsTheRunUnrecorded() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            java.util.UUID group = db.entity("Group", "<defaultFastFoodTable>t1</defaultFastFoodTable>");
            db.markExecutedExcept(RenameDefaultFastFoodTable.class);

            // Status 0 means success; the pending rename rewrites the entity's element, and the
            // entity's revision moves from 1 to 42.
            assertEquals(0, db.upgrade());
            assertEquals("<r><defaultTable>t1</defaultTable></r>", db.xml(group));
            assertEquals(42, db.value("SELECT revision FROM entity WHERE id = ?", group));
            Object recorded = db.value("SELECT ExecutionDate FROM UpgradeScripts WHERE ExecutedScript = 'RenameDefaultFastFoodTable'");

            // Raising the revision and rerunning shows the recorded script is skipped: both the
            // entity's revision and the recorded execution date stay unchanged.
            db.execute("UPDATE DBVersion SET revision = 50");
            assertEquals(0, db.upgrade());
            assertEquals(42, db.value("SELECT revision FROM entity WHERE id = ?", group));
            assertEquals(recorded, db.value("SELECT ExecutionDate FROM UpgradeScripts WHERE ExecutedScript = 'RenameDefaultFastFoodTable'"));

            // Its table is missing, so the script fails: rolled back, not recorded, status 1.
            db.execute("DELETE FROM UpgradeScripts WHERE ExecutedScript = ?", new DeleteOrphanAssemblyCharts().getId());
            assertEquals(1, db.upgrade());
            assertEquals(0L, db.value("SELECT COUNT(*) FROM UpgradeScripts WHERE ExecutedScript = ?", new DeleteOrphanAssemblyCharts().getId()));
        }
    }

    @Test
    void scriptsAreOrderedByReleaseThenClassNameWithThoseOthersNeedFirst() throws Exception {
        String previous = "";
        int runFirst = 0;
        for (UpgradeScript script : UpgradeRunner.createConfiguration().getUpgradeScripts()) {
            // The package's vNN_MM segment gives the release, e.g. resto.db.upgrade.script.v1_4
            // gives "1 4".
            String[] release = script.getClass().getPackageName().replaceAll("^.*\\.v(\\d+)_(\\d+).*$", "$1 $2").split(" ");
            int rank = UpgradeRunner.RUN_FIRST.indexOf(script.getClass().getName().replace("resto.db.upgrade.script.", ""));
            runFirst += rank < 0 ? 0 : 1;
            // Each script gets a sortable key built from zero-padded major, minor and RUN_FIRST
            // rank (999 when it has none), then the simple class name, e.g.
            // "004004999PostgresBlobToByteaUpgrade"; the keys must never decrease.
            String key = String.format("%03d%03d%03d%s", Integer.parseInt(release[0]), Integer.parseInt(release[1]),
                    rank < 0 ? 999 : rank, script.getClass().getSimpleName());
            assertTrue(previous.compareTo(key) <= 0, previous + " before " + key);
            previous = key;
        }
        // Every RUN_FIRST entry must match a configured script, so the count of matches equals the
        // list's size.
        assertEquals(UpgradeRunner.RUN_FIRST.size(), runFirst);
    }

    @Test
    void vendorMigrationTurnsListedIntColumnsIntoBooleans() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            db.execute("UPDATE DBVersion SET dbVendor = 'mssql'");
            db.execute("CREATE TABLE Customer (id int, receivesNotifications int DEFAULT 0)");
            db.execute("INSERT INTO Customer VALUES (1, 0), (2, 1), (3, NULL)");
            // No script is pending; the column change checked below comes from the vendor
            // migration that the mssql value selects.
            db.markExecutedExcept();

            assertEquals(0, db.upgrade());
            assertEquals("bool", db.value("SELECT udt_name FROM information_schema.columns WHERE table_name = 'customer' AND column_name = 'receivesnotifications'"));
            // The values 0, 1 and NULL become false, true and NULL.
            assertEquals(Arrays.asList(false, true, null), Arrays.asList(
                    db.value("SELECT receivesNotifications FROM Customer WHERE id = 1"),
                    db.value("SELECT receivesNotifications FROM Customer WHERE id = 2"),
                    db.value("SELECT receivesNotifications FROM Customer WHERE id = 3")));

            // Run directly with Customer as its table list, the migration fails because that table
            // has no usable column info.
            MigrationUpgrade badList = new MigrationUpgrade(Arrays.asList("Customer"), new PostgresBlobToByteaUpgrade());
            badList.setContext(new UpgradeScriptContext(db.connection, db.name, "", new LocaleAccessor(Locale.ENGLISH)));
            db.execute("UPDATE DBVersion SET dbVendor = 'mssql'");
            RestoException error = assertThrows(RestoException.class, badList::runUpgradeScript);
            assertEquals("Bad column info, check upgrades-boolean.xml: Customer", error.getMessage());
        }
    }
}
