/*
 * Sets isAutomatic to 1 on rows of eight document tables whose operationalDayId is not null. For
 * each name in documentTypes, upgradeDocumentsIfNeeded checks that the table and its
 * operationalDayId column exist. It then adds an isAutomatic tinyint column if needed and runs the
 * formatted update. Rows with a null operationalDayId are not touched.
 */
package resto.db.upgrade.script.v1_5;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

/**
 * Заполняет флаг «Проведён автоматически» для документов,
 * созданных в рамках операционного дня
 */
public class DocumentsAutomaticFlagUpgrade2 extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String COLUMN_AUTOMATIC = "isAutomatic";
    private static final String COLUMN_OPERATIONAL_DAY_ID = "operationalDayId";

    /**
     * The %s is filled with the table name, e.g. "update SalesDocument set isAutomatic = 1 where
     * operationalDayId is not null".
     */
    private static final String SET_AUTOMATIC_IF_NEEDED =
        "update %s set " + COLUMN_AUTOMATIC + " = 1 where " + COLUMN_OPERATIONAL_DAY_ID + " is not null";

    private final List<String> documentTypes = Arrays.asList(
        "ReturnedInvoice", "SalesDocument", "OutgoingInvoice", "ProductionDocument", "WriteoffDocument",
        "IncomingInventory", "InternalTransfer", "SalesReturnDocument"
    );

    @Override
    public void runUpgradeScript() throws Exception {
        Connection connection = getConnection();

        for (String documentType : documentTypes) {
            upgradeDocumentsIfNeeded(connection, documentType);
        }
    }

    private static void upgradeDocumentsIfNeeded(@NotNull Connection connection, @NotNull String documentTypeName) {
        // The check comes before column creation, so a table without operationalDayId never gets
        // an isAutomatic column.
        if (!DBUtil.tableExists(connection, documentTypeName) ||
            !DBUtil.columnExists(connection, documentTypeName, COLUMN_OPERATIONAL_DAY_ID)) {
            return; // Таблица не существует или у документа нет операционного дня
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Trying to set automatic flag for " + documentTypeName);
        }

        // The column has to exist before the update on the next line, which writes to it.
        DBUtil.createColumnIfNotExists(connection, documentTypeName, COLUMN_AUTOMATIC, "tinyint");
        DBUtil.execute(connection, String.format(SET_AUTOMATIC_IF_NEEDED, documentTypeName));
    }
}
