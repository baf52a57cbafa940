/*
 * Renames misspelled "befor" columns of the FuelAcceptanceDocumentItem table to their "before"
 * spelling, using one shared connection. Every pair goes through renameColumnSafe, which does
 * nothing when the misspelled column is absent, so a rerun after success changes nothing. When
 * both spellings exist, the correctly named column is dropped, with a warning, before the rename,
 * so the data held under the misspelled name is what survives.
 */
package resto.db.upgrade.script.v2_2;

import java.sql.Connection;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class RenameFuelAcceptanceDocumentFuelds extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // The table name is kept in a local and passed into every call, because the helper takes
        // the table as a parameter instead of fixing it.
        String FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE = "FuelAcceptanceDocumentItem";
        Connection connection = getConnection();
        // "beforMeasure_level" => "beforeMeasure_level"
        String defetiveName = "beforMeasure_level";
        String rightName = "beforeMeasure_level";
        renameColumnSafe(connection ,FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, defetiveName, rightName);
        // "beforMeasure_temperature" => "beforeMeasure_temperature"
        defetiveName = "beforMeasure_temperature";
        rightName = "beforeMeasure_temperature";
        renameColumnSafe(connection ,FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, defetiveName, rightName);
        // "beforMeasure_volume" => "beforeMeasure_volume"
        defetiveName = "beforMeasure_volume";
        rightName = "beforeMeasure_volume";
        renameColumnSafe(connection ,FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, defetiveName, rightName);
        // "beforMeasure_density" => "beforeMeasure_density"
        defetiveName = "beforMeasure_density";
        rightName = "beforeMeasure_density";
        renameColumnSafe(connection ,FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, defetiveName, rightName);
        // "beforMeasure_weight" => "beforeMeasure_weight"
        defetiveName = "beforMeasure_weight";
        rightName = "beforeMeasure_weight";
        renameColumnSafe(connection ,FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, defetiveName, rightName);
        // "beforMeasure_measureTime" => "beforeMeasure_measureTime"
        defetiveName = "beforMeasure_measureTime";
        rightName = "beforeMeasure_measureTime";
        renameColumnSafe(connection ,FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, defetiveName, rightName);
        // "beforMeasure_waterLevel" => "beforeMeasure_waterLevel"
        defetiveName = "beforMeasure_waterLevel";
        rightName = "beforeMeasure_waterLevel";
        renameColumnSafe(connection ,FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, defetiveName, rightName);
        // "befor_level" => "before_level"
        defetiveName = "befor_level";
        rightName = "before_level";
        renameColumnSafe(connection ,FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, defetiveName, rightName);
        // "befor_temperature" => "before_temperature"
        defetiveName = "befor_temperature";
        rightName = "before_temperature";
        renameColumnSafe(connection ,FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, defetiveName, rightName);
        // "befor_volume" => "before_volume"
        defetiveName = "befor_volume";
        rightName = "before_volume";
        renameColumnSafe(connection ,FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, defetiveName, rightName);
        // "befor_density" => "before_density"
        defetiveName = "befor_density";
        rightName = "before_density";
        renameColumnSafe(connection ,FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, defetiveName, rightName);
        // The remaining pairs follow the same pattern without a comment of their own. The last
        // pair is the only one whose misspelling ends the name instead of coming before an
        // underscore.
        defetiveName = "befor_weight";
        rightName = "before_weight";
        renameColumnSafe(connection ,FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, defetiveName, rightName);
        defetiveName = "isUseDeviceMeasureBefor";
        rightName = "isUseDeviceMeasureBefore";
        renameColumnSafe(connection ,FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, defetiveName, rightName);
    }

    /**
     * The helper works on whatever table the caller passes, despite its parameter name. Pairs are
     * independent, so their order does not matter.
     */
    private void renameColumnSafe(Connection connection, String FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, String defetiveName, String rightName) {
        if(DBUtil.columnExists(connection, FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, defetiveName)) {
            // When both columns are present, the correctly named one is discarded along with its
            // data, so the rename has a free target.
            if(DBUtil.columnExists(connection, FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, rightName)){
                log().warn.format("Column %s.%s dropped.", FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, rightName);
                DBUtil.dropColumn(connection, FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, rightName);
            }
            // This is reached only when the misspelled column exists. Afterwards only the
            // corrected name remains.
            DBUtil.renameColumn(connection, FUEL_ACCEPTANCE_DOCUMENT_ITEM_TABLE, defetiveName, rightName);
        }
    }

}
