/*
 * Resets numGuests to 0 on every OrderPaymentEvent row of an order that has no ItemSaleEvent rows,
 * or whose item sale events all have deletedWithWriteoff equal to 0 or 1.
 */
package resto.db.upgrade.script.v3_8;

import resto.db.upgrade.UpgradeScript;

public class FixNumGuestUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // The LEFT JOIN makes COUNT(ise.id) 0 for an order without items, which gives cnt_all = 0.
        // For example, three items all with deletedWithWriteoff 0 or 1 give cnt_del 3 = cnt_all 3,
        // so the order qualifies. A NULL deletedWithWriteoff falls outside IN and counts as not
        // deleted. Filtering on numGuests <> 0 first limits the grouping to orders that would
        // change. The padding inside the literal is only whitespace to SQL.
        executeUpdate("UPDATE OrderPaymentEvent" +
                "                                                                             SET numGuests = 0" +
                "                                                                               WHERE \"order\" IN" +
                "                                                                                      (SELECT \"order\"" +
                "                                                                                    FROM (SELECT ope.\"order\"," +
                "                                                             \t                    COUNT(ise.id) cnt_all," +
                "                                                     \t\t                SUM(CASE WHEN ise.deletedWithWriteoff IN (0, 1) THEN 1 ELSE 0 END) cnt_del" +
                "                   FROM OrderPaymentEvent ope" +
                "                                                      \t\t           LEFT JOIN" +
                "                                                                                              ItemSaleEvent ise ON ope.\"order\" = ise.orderId" +
                "                                            WHERE ope.numGuests <> 0" +
                "                                                                          GROUP BY ope.\"order\"" +
                "                                                                          ) a" +
                "                                                                                         WHERE a.cnt_all = 0 OR a.cnt_del = a.cnt_all" +
                "                                              )" +
                "                                                                                                ");
    }
}
