/*
 * Adds integer volume columns to five EGAIS mark tables, each only when its table exists and the
 * column is missing. On a replicating RMS it then registers DocumentNumberingSettings and
 * DocumentNumberingState for forced replication. getId returns a fixed literal as the script
 * identifier.
 */
package resto.db.upgrade.script.v8_8;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавили возможность работы для ЕГАИС-марок для алкоголя в разливе, необходимо расширить таблицы поддержки марок
 * для хранения объема марки, использованного в разливе.
 */
public class CreateEgaisMarkVolumeColumnsUpgrade extends UpgradeScript  {

    @Override
    public void runUpgradeScript() throws Exception {
        String tableName;
        // tableName is assigned inside each condition, so one variable names both the table that
        // is checked and the table that is altered. A missing table skips only its own column.
        if(DBUtil.tableExists(this.getConnection(), tableName = "EgaisMarkState")) {
            DBUtil.createColumnIfNotExists(this.getConnection(), tableName, "volumeRemained", "int");
        }
        if(DBUtil.tableExists(this.getConnection(), tableName = "EgaisMarkTableItem")) {
            DBUtil.createColumnIfNotExists(this.getConnection(), tableName, "deltaVolume", "int");
        }
        if(DBUtil.tableExists(this.getConnection(), tableName = "EgaisShopWriteoffItem")) {
            DBUtil.createColumnIfNotExists(this.getConnection(), tableName, "volume", "int");
        }
        if(DBUtil.tableExists(this.getConnection(), tableName = "EgaisRequestRepealItem")) {
            DBUtil.createColumnIfNotExists(this.getConnection(), tableName, "volume", "int");
        }
        if(DBUtil.tableExists(this.getConnection(), tableName = "EgaisMarkBalanceQueryItem")) {
            DBUtil.createColumnIfNotExists(this.getConnection(), tableName, "volume", "int");
        }

        // This step does not depend on the column changes above. It runs whether or not any of the
        // tables existed.
        if (isReplicatingRMS()) {
            // принудительно реплицируем настройки и состояние нумерации документов
            addForcedReplicationClass("DocumentNumberingSettings");
            addForcedReplicationClass("DocumentNumberingState");
        }
    }

    @NotNull
    @Override
    public String getId() {
        // The id is a fixed literal, so renaming the class leaves it unchanged, and editing the
        // literal changes it.
        return "CreateEgaisMarkVolumeColumnsUpgrade4";
    }
}
