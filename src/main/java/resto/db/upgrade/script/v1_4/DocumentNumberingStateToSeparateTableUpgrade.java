/*
 * Moves DocumentNumberingState entities out of XML entity storage into a relational table of the
 * same name. It first creates or alters the table to the listed columns and drops a dtype column
 * if one exists. Each non-deleted state is then copied as one row and its XML entity removed.
 * Deleted states are removed without being copied.
 */
package resto.db.upgrade.script.v1_4;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.utils.Pair;

public class DocumentNumberingStateToSeparateTableUpgrade extends UpgradeScript {
    private static final String CLASS_NAME = "DocumentNumberingState";
    /**
     * lastModifyNode is not among the inserted columns, so it stays null in the copied rows.
     */
    private static final String INSERT_QUERY =
            "insert into " + CLASS_NAME + "(id, department, documentType, currentAutoIncrementValue, modified, revision) values(?, ?, ?, ?, ?, ?)";

    @Override
    @NotNull
    public String getId() {
        return "DocumentNumberingStateToSeparateTableUpgrade2";
    }

    @Override
    public void runUpgradeScript() throws SQLException {
        XMLEntityDao dao = getXmlDao();
        Connection connection = getConnection();
        DBUtil.createOrAlterTable(connection, CLASS_NAME,
                                  Pair.create("id", "uniqueidentifier not null primary key"),
                                  Pair.create("department", "uniqueidentifier"),
                                  Pair.create("documentType", "varchar(32)"),
                                  Pair.create("currentAutoIncrementValue", "int"),
                                  Pair.create("modified", "datetime"),
                                  Pair.create("revision", "int"),
                                  Pair.create("lastModifyNode", "uniqueidentifier")
        );
        // Checked first so the ALTER runs only when the column is present.
        if (DBUtil.columnExists(connection, CLASS_NAME, "dtype")) {
            DBUtil.execute(connection, String.format("ALTER TABLE %s DROP COLUMN dtype", CLASS_NAME));
        }

        List<XMLEntity> states = dao.loadAll(CLASS_NAME);
        for (XMLEntity state : states) {
            // Если флаг deleted установлен, то пропускаем данную запись и продолжаем выполнение апгрейда
            boolean isDeleted = state.getProperty("deleted").getBooleanValue();
            if (isDeleted) {
                dao.delete(state);
                continue;
            }

            Guid id = state.getId();
            // Only the DocumentNumberingDepartmentState subclass stores a department. Any other
            // concrete class gets a null department column.
            Guid department = "DocumentNumberingDepartmentState".equals(state.getConcreteClassName()) ?
                    Guid.parseUUID(state.getProperty("department").getStringValue()) : null;
            String documentType = state.getProperty("documentType").getStringValue();
            int currentAutoIncrementValue = state.getProperty("currentAutoIncrementValue").getIntValue();
            Date modified = state.getProperty("modified").getDateValue();
            int revision = state.getProperty("revision").getIntValue();

            // The arguments follow the placeholder order of INSERT_QUERY: id, department,
            // documentType, counter, modified, revision.
            new QueryBuilder(INSERT_QUERY,
                             id,
                             department,
                             documentType,
                             currentAutoIncrementValue,
                             modified,
                             revision)
                    .execute(connection);

            // The entity is deleted only after its insert returns. An insert that throws ends the
            // loop before the delete, so that entity remains.
            dao.delete(state);
        }
    }
}
