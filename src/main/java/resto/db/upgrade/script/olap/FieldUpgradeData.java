/*
 * Holds one rename rule. In settings of the report type named olapReportsName, the field
 * oldFieldName is replaced by newFieldName.
 */
package resto.db.upgrade.script.olap;

public class FieldUpgradeData {
    public String olapReportsName;
    public String oldFieldName;
    public String newFieldName;

    public FieldUpgradeData(String olapReportsName, String oldFieldName, String newFieldName) {
        this.olapReportsName = olapReportsName;
        this.oldFieldName = oldFieldName;
        this.newFieldName = newFieldName;
    }
}
