/*
 * Removes the before and after measurement columns from FuelAcceptanceDocumentItem. These are the
 * flat before_ and after_ density, level, temperature, volume and weight fields, the
 * beforeMeasure_ and afterMeasure_ groups, which add measureTime and waterLevel, and the
 * isUseDeviceMeasureBefore and isUseDeviceMeasureAfter flags. The script also drops totalMeters
 * from FuelGagingDocumentItem. Each column is dropped in its own dropColumnIfExists call, and no
 * call reads data, so their order carries no meaning.
 */
package resto.db.upgrade.script.v2_3;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ModifyFuelAcceptanceDocument extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception
    {
        // The after side comes first with 13 drops, and the before side below mirrors it with the
        // same 13 column names.
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "after_density");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "after_level");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "after_temperature");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "after_volume");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "after_weight");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "afterMeasure_measureTime");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "afterMeasure_waterLevel");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "afterMeasure_density");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "afterMeasure_level");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "afterMeasure_temperature");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "afterMeasure_volume");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "afterMeasure_weight");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "isUseDeviceMeasureAfter");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "before_density");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "before_level");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "before_temperature");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "before_volume");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "before_weight");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "beforeMeasure_measureTime");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "beforeMeasure_waterLevel");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "beforeMeasure_density");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "beforeMeasure_level");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "beforeMeasure_temperature");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "beforeMeasure_volume");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "beforeMeasure_weight");
        DBUtil.dropColumnIfExists(getConnection(), "FuelAcceptanceDocumentItem", "isUseDeviceMeasureBefore");
        // This drop targets a different table, FuelGagingDocumentItem, rather than the acceptance
        // items.
        DBUtil.dropColumnIfExists(getConnection(), "FuelGagingDocumentItem", "totalMeters");
    }
}
