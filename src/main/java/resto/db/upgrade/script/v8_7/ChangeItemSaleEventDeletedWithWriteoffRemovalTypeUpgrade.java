/*
 * Swaps the deletedWithWriteoff flag and the two predefined removal types in ItemSaleEvent rows of
 * orders that have a REVRET accounting transaction, and stamps those rows V_8_7. It then fills
 * versionCompatibility with V_8_7 for remaining null or V_8_6 rows of OrderPaymentEvent and
 * ItemSaleEvent and makes the column NOT NULL. Before anything changes, the required columns must
 * exist and both removal types must load. A temporary table of REVRET order ids drives the
 * ItemSaleEvent filter and is dropped even if the correction fails.
 */
package resto.db.upgrade.script.v8_7;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Update "deletedWithWriteoff" flag and "removalType" in ItemSaleEvent in all records that belong to an order
 * that had inverse revaluation.
 */
@AcceleratedUpgrade.Container({
        // AccountingTransaction is only read, through a filtered index on type whose condition
        // keeps REVRET rows. ItemSaleEvent gets an index on orderId for the per-row EXISTS probe.
        @AcceleratedUpgrade(table = "AccountingTransaction",
                dateColumn = "date",
                columnsUpdater = false,
                readOnly = true,
                indexes = {@TableIndex(columnNames = "type",
                        includedColumnNames = "id",
                        filteringCondition = "type <> 'SWROFF' AND type <> 'OUTINV' AND type <> 'WROFF' AND type <> 'PROD' AND type <> 'TRANS' AND type <> 'SRWRF'")}),
        @AcceleratedUpgrade(table = "ItemSaleEvent",
                dateColumn = "date",
                columnsUpdater = true,
                indexes = {@TableIndex(columnNames = "orderId")}),
        @AcceleratedUpgrade(table = "OrderPaymentEvent",
                dateColumn = "date",
                columnsUpdater = true)
})
public class ChangeItemSaleEventDeletedWithWriteoffRemovalTypeUpgrade extends UpgradeScript {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        // Returns unchanged unless ItemSaleEvent has every column that the swap and the order
        // filter touch; the next check does the same for AccountingTransaction.
        if (!DBUtil.columnsExist(
                getConnection(),
                "ItemSaleEvent",
                "deletedWithWriteoff",
                "removalType",
                "orderId")) {
            return;
        }

        if (!DBUtil.columnsExist(
                getConnection(),
                "AccountingTransaction",
                "type",
                "orderId")) {
            return;
        }

        final Guid removalTypeNoWriteoff = Guid.named("removalTypeNoWriteoff");
        final Guid removalTypeWithWriteoff = Guid.named("removalTypeWithWriteoff");
        // Loading both predefined removal types up front makes a database that lacks either one
        // fail here, before any row has been modified.
        try {
            getXmlDao().load(removalTypeNoWriteoff);
            getXmlDao().load(removalTypeWithWriteoff);
        } catch (Exception e) {
            throw RestoException.wrap(e)
                    .format("Cannot update column ItemSaleEvent.removalType. " +
                            "Predefined 'RemovalType' not found");
        }

        String guidType = DBUtil.getGuidTypeName(getConnection());
        // The single orderId column uses the database's own GUID type so it compares directly with
        // ItemSaleEvent.orderId; any existing copy of the table is discarded first.
        DBUtil.dropAndCreateTable(getConnection(), "ItemSaleEvent_TempUpgrade", Pair.create("orderId", guidType));

        // This 10-character type is applied to every versionCompatibility column below, which
        // holds markers such as V_8_7.
        String charType = DBUtil.getCharTypeName(getConnection(), 10);

        try {
            correctCorruptedIsesAndChangeVersionCompatibility(removalTypeNoWriteoff, removalTypeWithWriteoff, charType);
        } finally {
            // Dropping in finally removes the temporary table whether the correction succeeds or
            // throws.
            DBUtil.dropTableIfExists(getConnection(), "ItemSaleEvent_TempUpgrade");
        }

        // OrderPaymentEvent
        new ColumnsUpdater(this).updateTable("OrderPaymentEvent")
                .column("versionCompatibility")
                    .makeNotNull()
                    .setType(charType)
                    .fillWith("'V_8_7'")
                    .where("(versionCompatibility IS NULL OR versionCompatibility = 'V_8_6')")
                .run();

        // ItemSaleEvent
        new ColumnsUpdater(this).updateTable("ItemSaleEvent")
                .column("versionCompatibility")
                    .makeNotNull()
                    .setType(charType)
                    .fillWith("'V_8_7'")
                    .where("(versionCompatibility IS NULL OR versionCompatibility = 'V_8_6')")
                .run();
    }

    // Collects REVRET order ids, indexes them, then runs one ItemSaleEvent update. For example, a
    // row with deletedWithWriteoff 1 and removalTypeWithWriteoff becomes 0 and
    // removalTypeNoWriteoff; a null flag or any other removal type falls to ELSE and is kept.
    private void correctCorruptedIsesAndChangeVersionCompatibility(
            @NotNull Guid removalTypeNoWriteoff,
            @NotNull Guid removalTypeWithWriteoff,
            @NotNull String charType) {


        // An order with several REVRET transactions is inserted once per transaction; the
        // duplicates do no harm because the ids are only tested with EXISTS.
        executeUpdate(
                "INSERT INTO ItemSaleEvent_TempUpgrade (orderId)   \n" +
                        "     SELECT at.orderId                            \n" +
                        "       FROM AccountingTransaction at              \n" +
                        "      WHERE at.type = 'REVRET'                    \n" +
                        ";                                                 \n"
        );
        // Indexes the temporary table so that the EXISTS lookup for each ItemSaleEvent row is not
        // a full scan.
        executeUpdate("CREATE INDEX ItemSaleEvent_TempUpgrade_all ON ItemSaleEvent_TempUpgrade(orderId);");

        // The four bound values follow the placeholder order: the first WHEN maps no-writeoff to
        // with-writeoff, and the second maps the reverse. The where condition selects rows of
        // REVRET orders whose versionCompatibility is still null or V_8_6, and writing V_8_7 moves
        // them out of that condition. The column is left nullable here; the later pass fills every
        // remaining null and only then applies NOT NULL.
        new ColumnsUpdater(this).updateTable("ItemSaleEvent")
                .column("deletedWithWriteoff")
                .fillWith(
                        "                                                  \n" +
                                "       CASE WHEN deletedWithWriteoff = 0 THEN 1   \n" +
                                "            WHEN deletedWithWriteoff = 1 THEN 0   \n" +
                                "            ELSE deletedWithWriteoff              \n" +
                                "        END                                         ")

                .column("removalType")
                .fillWith(
                        "                                                  \n" +
                                "       CASE WHEN removalType = ? THEN ?           \n" +
                                "            WHEN removalType = ? THEN ?           \n" +
                                "            ELSE removalType                      \n" +
                                "        END                                         ",
                        removalTypeNoWriteoff, removalTypeWithWriteoff,
                        removalTypeWithWriteoff, removalTypeNoWriteoff)

                .column("versionCompatibility")
                    .makeNullable()
                    .setType(charType)
                    .fillWith("'V_8_7'")
                    .where("(versionCompatibility IS NULL OR versionCompatibility = 'V_8_6')     \n" +
                            "AND EXISTS (SELECT * FROM ItemSaleEvent_TempUpgrade WHERE ItemSaleEvent.orderId = orderId)")
                .run();
    }
}
