/*
 * Repairs overlapping validity periods in four tables so that a period ends where the next one
 * with the same key begins: PaymentStrategy by employee, PreparedAssemblyChart by product,
 * PriceListItem by department and product, and PriceTableItem by store and product. Each statement
 * self-joins its table, collects for every row the later rows whose start falls inside it, and
 * sets the row's dateTo to the earliest such start. PriceListItem is first clipped to the end of
 * its TreeMenuChangeDocument, and its overlap step takes one of two forms depending on the schema.
 */
package resto.db.upgrade.script.v4_1;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Переконструируем dateTo, найдём ближайший dateFrom и поставим его в dateTo<br/>
 * Касается сущностей<ul>
 * <li>PreparedAssemblyChart<ul><li/>product</ul></li>
 * <li>PriceListItem<ul><li/>documentId -> TreeMenuChangeDocument -> dateTo</ul></li>
 * <li>PriceTableItem<ul><li/>product<li/>store</ul></li>
 * <li>PaymentStrategy (TimeTable)<ul><li/>employee</ul></li>
 * </ul>
 */
public class FixTimeTablesDateToUpgrade extends UpgradeScript {

    /**
     * Each executeUpdate is one UPDATE with a FROM join, in SQL Server syntax. The derived table t
     * is computed from the data as it stood before that statement, so shortening one row never
     * changes the candidates seen for another row in the same pass.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        // Worked example for one employee: A runs from day 1 to 10, B from 5 to 20, C from 8 to
        // 12. Both B and C start inside A, MIN gives 5, so A ends at 5. Only C qualifies for B, so
        // B ends at 8. C has no later overlapping row and keeps its end. Starts must be strictly
        // later, so two rows starting on the same day never cut each other. Comparisons with NULL
        // are not true, so a row whose dateTo is NULL takes no part on either side. Only rows
        // whose end changes are written.
        executeUpdate("UPDATE PaymentStrategy                                                  \n" +
                "   SET dateTo = nextDateFrom                                            \n" +
                "  FROM (SELECT ps.id tId                                                \n" +
                "             , ps.employee                                              \n" +
                "             , ps.dateFrom                                              \n" +
                "             , ps.dateTo                                                \n" +
                "             , MIN(psNext.dateFrom) nextDateFrom                        \n" +
                "          FROM PaymentStrategy ps                                       \n" +
                "          JOIN PaymentStrategy psNext ON (ps.id <> psNext.id            \n" +
                "                                     AND ps.employee = psNext.employee  \n" +
                "                                     )                                  \n" +
                "         WHERE ps.dateFrom < psNext.dateFrom                            \n" +
                "           AND ps.dateFrom < psNext.dateTo                              \n" +
                "           AND psNext.dateFrom < ps.dateTo                              \n" +
                "      GROUP BY ps.id                                                    \n" +
                "             , ps.employee                                              \n" +
                "             , ps.dateFrom                                              \n" +
                "             , ps.dateTo                                                \n" +
                "       ) t                                                              \n" +
                " WHERE PaymentStrategy.id = tId                                         \n" +
                "   AND PaymentStrategy.dateTo <> nextDateFrom;                          \n");
        // This is the same repair for PreparedAssemblyChart, with product as the grouping key
        // instead of employee. The strict-start and NULL rules of the PaymentStrategy step apply
        // unchanged, so two charts of one product starting together both stay as they are.
        executeUpdate("UPDATE PreparedAssemblyChart                                                    \n" +
                "   SET dateTo = nextDateFrom                                                    \n" +
                "  FROM (SELECT pac.id pacId                                                     \n" +
                "             , pac.product                                                      \n" +
                "             , pac.dateFrom                                                     \n" +
                "             , pac.dateTo                                                       \n" +
                "             , MIN(pacNext.dateFrom) nextDateFrom                               \n" +
                "          FROM PreparedAssemblyChart pac                                        \n" +
                "          JOIN PreparedAssemblyChart pacNext ON (pac.id <> pacNext.id           \n" +
                "                                             AND pac.product = pacNext.product  \n" +
                "                                             )                                  \n" +
                "         WHERE pac.dateFrom < pacNext.dateFrom                                  \n" +
                "           AND pac.dateFrom < pacNext.dateTo                                    \n" +
                "           AND pacNext.dateFrom < pac.dateTo                                    \n" +
                "      GROUP BY pac.id                                                           \n" +
                "             , pac.product                                                      \n" +
                "             , pac.dateFrom                                                     \n" +
                "             , pac.dateTo                                                       \n" +
                "       ) t                                                                      \n" +
                " WHERE PreparedAssemblyChart.id = pacId                                         \n" +
                "   AND PreparedAssemblyChart.dateTo <> nextDateFrom;                            \n");
        // Clips each price list item that outlives its TreeMenuChangeDocument to the document's
        // end: an item ending on day 20 under a document ending on day 15 gets 15. Items that
        // already end earlier, or that have no matching document, are left alone. This runs before
        // the overlap step so that step starts from already clipped ends.
        executeUpdate("UPDATE PriceListItem                                          \n" +
                "   SET dateTo = tmcd.dateTo                                   \n" +
                "  FROM (SELECT id, dateTo FROM TreeMenuChangeDocument) tmcd   \n" +
                " WHERE PriceListItem.documentId = tmcd.id                     \n" +
                "   AND PriceListItem.dateTo > tmcd.dateTo;                    \n");
        // The extended form runs only when both scheduledDocument and the document's dateTo column
        // exist. Otherwise items are keyed by department and product alone.
        if (DBUtil.columnExists(getConnection(), "PriceListItem", "scheduledDocument")
                && DBUtil.columnExists(getConnection(), "TreeMenuChangeDocument", "dateTo")) {
            // Items conflict only within the same department, product and scheduledDocument. The
            // COALESCE test lets two NULL scheduledDocument values match, while NULL never matches
            // a value. The new end is the earlier of the document end and the next start: a
            // document ending on day 15 with the next item starting on day 12 gives 12, and a
            // document ending on day 9 gives 9. A NULL documentDateTo makes the CASE test not
            // true, so nextDateFrom is taken. Only items with both a document and an overlapping
            // later item are touched.
            executeUpdate("UPDATE PriceListItem                                                                                             \n" +
                    "   SET dateTo = CASE WHEN documentDateTo < nextDateFrom THEN documentDateTo ELSE nextDateFrom END                \n" +
                    "  FROM (SELECT pli.id pliId                                                                                      \n" +
                    "             , pli.department                                                                                    \n" +
                    "             , pli.product                                                                                       \n" +
                    "             , pli.scheduledDocument                                                                             \n" +
                    "             , pli.dateFrom                                                                                      \n" +
                    "             , pli.dateTo                                                                                        \n" +
                    "             , tmcd.dateTo documentDateTo                                                                        \n" +
                    "             , MIN(pliNext.dateFrom) nextDateFrom                                                                \n" +
                    "          FROM PriceListItem pli                                                                                 \n" +
                    "          JOIN TreeMenuChangeDocument tmcd ON (pli.documentId = tmcd.id)                                         \n" +
                    "          JOIN PriceListItem pliNext ON (pli.id <> pliNext.id                                                    \n" +
                    "                                     AND pli.department = pliNext.department                                     \n" +
                    "                                     AND pli.product = pliNext.product                                           \n" +
                    "                                     AND (pli.scheduledDocument = pliNext.scheduledDocument                      \n" +
                    "                                       OR COALESCE(pli.scheduledDocument, pliNext.scheduledDocument) IS NULL)    \n" +
                    "                                     )                                                                           \n" +
                    "         WHERE pli.dateFrom < pliNext.dateFrom                                                                   \n" +
                    "           AND pli.dateFrom < pliNext.dateTo                                                                     \n" +
                    "           AND pliNext.dateFrom < pli.dateTo                                                                     \n" +
                    "      GROUP BY pli.id                                                                                            \n" +
                    "             , pli.department                                                                                    \n" +
                    "             , pli.product                                                                                       \n" +
                    "             , pli.scheduledDocument                                                                             \n" +
                    "             , pli.dateFrom                                                                                      \n" +
                    "             , pli.dateTo                                                                                        \n" +
                    "             , tmcd.dateTo                                                                                       \n" +
                    "       ) t                                                                                                       \n" +
                    " WHERE PriceListItem.id = pliId                                                                                  \n" +
                    "   AND PriceListItem.dateTo <> CASE WHEN documentDateTo < nextDateFrom THEN documentDateTo ELSE nextDateFrom END \n");
        } else {
            // This fallback for schemas without scheduledDocument uses the same overlap rule as
            // PaymentStrategy, keyed by department and product, with no comparison against the
            // document end.
            executeUpdate("UPDATE PriceListItem                                                          \n" +
                    "   SET dateTo = nextDateFrom                                                  \n" +
                    "  FROM (SELECT pli.id pliId                                                   \n" +
                    "             , pli.department                                                 \n" +
                    "             , pli.product                                                    \n" +
                    "             , pli.dateFrom                                                   \n" +
                    "             , pli.dateTo                                                     \n" +
                    "             , MIN(pliNext.dateFrom) nextDateFrom                             \n" +
                    "          FROM PriceListItem pli                                              \n" +
                    "          JOIN PriceListItem pliNext ON (pli.id <> pliNext.id                 \n" +
                    "                                     AND pli.department = pliNext.department  \n" +
                    "                                     AND pli.product = pliNext.product        \n" +
                    "                                     )                                        \n" +
                    "         WHERE pli.dateFrom < pliNext.dateFrom                                \n" +
                    "           AND pli.dateFrom < pliNext.dateTo                                  \n" +
                    "           AND pliNext.dateFrom < pli.dateTo                                  \n" +
                    "      GROUP BY pli.id                                                         \n" +
                    "             , pli.department                                                 \n" +
                    "             , pli.product                                                    \n" +
                    "             , pli.dateFrom                                                   \n" +
                    "             , pli.dateTo                                                     \n" +
                    "       ) t                                                                    \n" +
                    " WHERE PriceListItem.id = pliId                                               \n" +
                    "   AND PriceListItem.dateTo <> nextDateFrom;                                  \n");
        }
        // PriceTableItem periods are repaired per store and product pair with the same
        // earliest-overlapping-start rule. For example, a price valid from day 3 to day 30,
        // followed by one for that store and product starting on day 10, ends at day 10.
        executeUpdate("UPDATE PriceTableItem                                                    \n" +
                "   SET dateTo = nextDateFrom                                             \n" +
                "  FROM (SELECT pti.id ptiId                                              \n" +
                "             , pti.store                                                 \n" +
                "             , pti.product                                               \n" +
                "             , pti.dateFrom                                              \n" +
                "             , pti.dateTo                                                \n" +
                "             , MIN(ptiNext.dateFrom) nextDateFrom                        \n" +
                "          FROM PriceTableItem pti                                        \n" +
                "          JOIN PriceTableItem ptiNext ON (pti.id <> ptiNext.id           \n" +
                "                                      AND pti.store = ptiNext.store      \n" +
                "                                      AND pti.product = ptiNext.product  \n" +
                "                                      )                                  \n" +
                "         WHERE pti.dateFrom < ptiNext.dateFrom                           \n" +
                "           AND pti.dateFrom < ptiNext.dateTo                             \n" +
                "           AND ptiNext.dateFrom < pti.dateTo                             \n" +
                "      GROUP BY pti.id                                                    \n" +
                "             , pti.store                                                 \n" +
                "             , pti.product                                               \n" +
                "             , pti.dateFrom                                              \n" +
                "             , pti.dateTo                                                \n" +
                "       ) t                                                               \n" +
                " WHERE PriceTableItem.id = ptiId                                         \n" +
                "   AND PriceTableItem.dateTo <> nextDateFrom;                            \n");
    }
}
