/*
 * Adds an int year column to DocumentNumberingState, filled with the current year. It then drops
 * at most one unique index on the table, one that covers documentType and department but not year.
 */
package resto.db.upgrade.script.v2_2;

import java.util.Map;

import resto.db.DBUtil;
import resto.db.upgrade.IndexDescription;
import resto.db.upgrade.IndexesHelper;
import resto.db.upgrade.UpgradeScript;
import resto.utils.DateUtils;

public class DocumentNumberingStateAddYear extends UpgradeScript {

    @Override public void runUpgradeScript() throws Exception {
        // Existing rows get the year in which the upgrade runs, whatever period their numbering
        // covered.
        final int year = DateUtils.currentYear();
        DBUtil.fillColumn(getConnection(), "DocumentNumberingState", "year",
            "int", false, Integer.toString(year));

        final Map<String, Map<IndexDescription, String>> indexesMap = IndexesHelper.getExistingTableIndices(getConnection());
        final Map<IndexDescription, String> documentNumberingStateIndex = indexesMap.get("DocumentNumberingState");

        // With no indexes recorded for the table, there is nothing to drop.
        if (documentNumberingStateIndex == null)
            return;

        // Drop the old unique constraint that does not include the year column
        for (Map.Entry<IndexDescription, String> index : documentNumberingStateIndex.entrySet()) {
            final IndexDescription indexDesc = index.getKey();
            // Example: a unique index on documentType and department matches and is dropped, while
            // one that also includes year is kept.
            if (indexDesc.isUnique() && indexDesc.isDependentOnColumn("documentType") &&
                indexDesc.isDependentOnColumn("department") && !indexDesc.isDependentOnColumn("year")) {

                // The map value is used as the constraint name.
                executeUpdate("ALTER TABLE DocumentNumberingState DROP CONSTRAINT " + index.getValue());

                // Only the first match is dropped; any later matching index stays.
                break;
            }
        }
    }
}
