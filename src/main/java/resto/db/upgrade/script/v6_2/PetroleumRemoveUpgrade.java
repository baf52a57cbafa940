/*
 * Removes petroleum data. Six fuel and petroleum tables are dropped, each only if present. User
 * events of the listed types are then deleted together with their attributes. One EVENT_TYPES
 * literal is concatenated into both DELETE statements, and the two statements run in a single
 * batch with the attribute delete first.
 */
package resto.db.upgrade.script.v6_2;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class PetroleumRemoveUpgrade extends UpgradeScript {
    /**
     * An SQL IN list built as literal text. Any new type needs its quotes and a separating comma,
     * and the last entry has none before the closing parenthesis.
     */
    private static final String EVENT_TYPES =
            "(" +
                    "'tankerLeft'," +
                    "'drainStarted'," +
                    "'drainFinished'," +
                    "'fuellingStarted'," +
                    "'fuellingEnded'," +
                    "'fuellingManuallyStopped'," +
                    "'fuellingAllowManuallyStopped'," +
                    "'fuellingResumed'," +
                    "'petrolItemMovedToDryTable'," +
                    "'petroleumOrderNotClosedAfterFuelling'," +
                    "'transactionManuallyRemoved'" +
                    ")";

    /**
     * Attributes are found through a subquery on UserEvent, so this statement must run before the
     * events are deleted. In the reverse order the subquery would match nothing and the attributes
     * would remain.
     */
    @Language("SQL")
    private static final String DELETE_EVENTS_ATTRIBUTES_SQL = "" +
            "DELETE FROM UserEventAttribute             \n" +
            "WHERE event_id IN                          \n" +
            "  (SELECT id                               \n" +
            "   FROM   UserEvent                        \n" +
            "   WHERE  eventType IN " + EVENT_TYPES + " \n" +
            "  );                                       \n";

    @Language("SQL")
    private static final String DELETE_EVENTS_SQL = "" +
            "DELETE FROM UserEvent                   \n" +
            "WHERE eventType IN " + EVENT_TYPES + "; \n";

    /**
     * The identifier reported for this script is a fixed literal, independent of the class name.
     */
    @NotNull
    @Override
    public String getId() {
        return "PetroleumRemoveUpgrade2";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // Each drop is guarded by its own existence check, so databases that have only some of
        // these tables are handled.
        if (DBUtil.tableExists(getConnection(), "FuelAcceptanceDocument")) {
            DBUtil.dropTable(getConnection(), "FuelAcceptanceDocument");
        }

        if (DBUtil.tableExists(getConnection(), "FuelAcceptanceDocumentItem")) {
            DBUtil.dropTable(getConnection(), "FuelAcceptanceDocumentItem");
        }

        if (DBUtil.tableExists(getConnection(), "FuelGagingDocument")) {
            DBUtil.dropTable(getConnection(), "FuelGagingDocument");
        }

        if (DBUtil.tableExists(getConnection(), "FuelGagingDocumentItem")) {
            DBUtil.dropTable(getConnection(), "FuelGagingDocumentItem");
        }

        if (DBUtil.tableExists(getConnection(), "PetroleumSessionReport")) {
            DBUtil.dropTable(getConnection(), "PetroleumSessionReport");
        }

        if (DBUtil.tableExists(getConnection(), "PetroleumSessionReport_Sessions")) {
            DBUtil.dropTable(getConnection(), "PetroleumSessionReport_Sessions");
        }

        // Both statements end with a semicolon and are appended to one builder, which sends them
        // in a single execute call.
        QueryBuilder builder = new QueryBuilder();
        builder.append("" + DELETE_EVENTS_ATTRIBUTES_SQL);
        builder.append("" + DELETE_EVENTS_SQL);
        builder.execute(getConnection());
    }
}
