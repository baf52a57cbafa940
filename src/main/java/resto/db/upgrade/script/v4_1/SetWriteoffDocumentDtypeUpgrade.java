/*
 * Gives WriteoffDocument a non-null discriminator column. It adds an nvarchar(31) DTYPE column if
 * missing, fills every NULL value with WROFF, then makes the column NOT NULL.
 */
package resto.db.upgrade.script.v4_1;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавляет признак DTYPE у документов списания
 */
public class SetWriteoffDocumentDtypeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws SQLException {
        if (!DBUtil.tableExists(getConnection(), "WriteoffDocument")) {
            return;
        }

        if (!DBUtil.columnExists(getConnection(), "WriteoffDocument", "dtype")) {
            DBUtil.createColumn(getConnection(), "WriteoffDocument", "DTYPE", "nvarchar(31)", true);
        }

        // Only NULL rows are set, so existing discriminator values survive a re-run.
        try (PreparedStatement preparedStatement = getConnection().prepareStatement(
            "UPDATE WriteoffDocument SET dtype = ? WHERE dtype IS NULL"
        )) {
            preparedStatement.setString(1, "WROFF");
            preparedStatement.execute();
        }

        // This must follow the fill above, because NOT NULL cannot be applied while any row still
        // holds NULL.
        try (PreparedStatement preparedStatement = getConnection().prepareStatement(
            "ALTER TABLE WriteoffDocument ALTER COLUMN DTYPE nvarchar(31) NOT NULL"
        )) {
            preparedStatement.execute();
        }
    }
}
