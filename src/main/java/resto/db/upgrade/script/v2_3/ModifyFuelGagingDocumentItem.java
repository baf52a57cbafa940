/*
 * Replaces the volume and weight columns of FuelGagingDocumentItem with a measureDate column,
 * filled from the dateIncoming of each item's FuelGagingDocument, matched by document_id.
 */
package resto.db.upgrade.script.v2_3;

import org.intellij.lang.annotations.Language;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class ModifyFuelGagingDocumentItem extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception
    {
        // Without the table there is nothing to alter, and the update below would fail.
        if (!DBUtil.tableExists(getConnection(), "FuelGagingDocumentItem"))
        {
            return;
        }

        DBUtil.dropColumnIfExists(getConnection(), "FuelGagingDocumentItem", "volume");
        DBUtil.dropColumnIfExists(getConnection(), "FuelGagingDocumentItem", "weight");
        DBUtil.createColumnIfNotExists(getConnection(), "FuelGagingDocumentItem", "measureDate", "datetime");

        // The correlated subquery sets measureDate to null for any item whose document_id matches
        // no document.
        @Language("SQL") String updateSql = "update FuelGagingDocumentItem " +
                "set measureDate=(select dateIncoming from FuelGagingDocument where id = document_id)";
        executeUpdate(updateSql);
    }
}
