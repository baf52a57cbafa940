/*
 * Renames DisassembleDocumentItem.mainProductAmountRatio to mainProductAmountPercent, but only if
 * the old column still exists.
 */
package resto.db.upgrade.script.v2_0;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class RenameDisassembleItemMainProductAmountRatio extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // Once the column has been renamed this check is false, so a second run does nothing.
        if (DBUtil.columnExists(getConnection(), "DisassembleDocumentItem", "mainProductAmountRatio")) {
            DBUtil.renameColumn(getConnection(), "DisassembleDocumentItem", "mainProductAmountRatio", "mainProductAmountPercent");
        }
    }
}
