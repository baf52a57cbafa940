/*
 * Adds productSizeAssemblyStrategy (int, fill value "0") to AssemblyChart and
 * PreparedAssemblyChart through fillColumn, and creates or alters a productSizeSpecification
 * column of the database's GUID type on the matching item tables when they exist.
 */
package resto.db.upgrade.script.v5_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddAssemblyChartProductSizeUpgrade extends UpgradeScript {

  @Override
  public void runUpgradeScript() throws Exception {
    // The GUID type name depends on the database, so it is read once from the connection and
    // reused for both item tables.
    final String guidType = DBUtil.getGuidTypeName(getConnection());
    DBUtil.fillColumn(getConnection(), "AssemblyChart", "productSizeAssemblyStrategy", "int", false, "0");
    // Only the item tables are checked for existence; the chart tables go to fillColumn without a
    // check.
    if (DBUtil.tableExists(getConnection(), "AssemblyChartItem"))
      DBUtil.createOrAlterColumn(getConnection(), "AssemblyChartItem", "productSizeSpecification", guidType, true);

    DBUtil.fillColumn(getConnection(), "PreparedAssemblyChart", "productSizeAssemblyStrategy", "int", false, "0");
    if (DBUtil.tableExists(getConnection(), "PreparedAssemblyChartItem"))
      DBUtil.createOrAlterColumn(getConnection(), "PreparedAssemblyChartItem", "productSizeSpecification", guidType, true);
  }
}
