/*
 * Adds a nullable boolean isAutomatic column to each listed EGAIS document and query table that
 * exists, then backfills null rows. Incoming invoices become automatic and the other four document
 * tables manual. In the four query tables, a row without replyId counts as automatic and a row
 * with one as manual. Only nulls are filled, so values already set survive a rerun.
 */
package resto.db.upgrade.script.v4_5;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Скрипт добавления поля isAutomatic.
 */
public class AddEgaisDocumentsAutomaticFieldUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        // The type name depends on the database dialect; it is fetched once and reused for every
        // table.
        final String boolType = DBUtil.getBooleanTypeName(getConnection());

        /* INVOICE */
        if (DBUtil.tableExists(getConnection(), "EgaisIncomingInvoice")) {
            DBUtil.createOrAlterColumn(getConnection(), "EgaisIncomingInvoice", "isAutomatic", boolType, true);
            // The second QueryBuilder argument is bound to the single ? parameter.
            executeUpdate(new QueryBuilder(
                "UPDATE EgaisIncomingInvoice  \n" +
                "   SET isAutomatic = ?       \n" +
                " WHERE isAutomatic IS NULL   \n", true
            ));
        }

        for (String tableName : new String[] {"EgaisOutgoingInvoice", "EgaisShopIncoming", "EgaisShopTransfer", "EgaisShopWriteoff"}) {
            if (DBUtil.tableExists(getConnection(), tableName)) {
                DBUtil.createOrAlterColumn(getConnection(), tableName, "isAutomatic", boolType, true);
                // The table name is formatted into the SQL text because an identifier cannot be
                // bound as a parameter; names come only from the fixed array.
                executeUpdate(new QueryBuilder(String.format(
                    "UPDATE %s                    \n" +
                    "   SET isAutomatic = ?       \n" +
                    " WHERE isAutomatic IS NULL   \n", tableName), false));
            }
        }

        /* QUERY */
        for (String tableName : new String[] {"EgaisBalanceDocument", "EgaisQueryFormA", "EgaisQueryOrganization", "EgaisQueryProduct"}) {
            if (DBUtil.tableExists(getConnection(), tableName)) {
                DBUtil.createOrAlterColumn(getConnection(), tableName, "isAutomatic", boolType, true);
                executeUpdate(new QueryBuilder(String.format(
                    "UPDATE %s                    \n" +
                    "   SET isAutomatic = ?       \n" +
                    " WHERE isAutomatic IS NULL   \n" +
                    "   AND replyId IS NULL       \n", tableName), true)); // запросы без ответа считаем автоматическими
                // The first statement has already filled null rows without a reply, so only rows
                // with replyId remain for this one. For example, (null, no reply) becomes true and
                // (null, reply X) becomes false.
                executeUpdate(new QueryBuilder(String.format(
                    "UPDATE %s                    \n" +
                    "   SET isAutomatic = ?       \n" +
                    " WHERE isAutomatic IS NULL   \n" +
                    "   AND replyId IS NOT NULL   \n", tableName), false)); // запросы с ответами считаем ручными
            }
        }
    }

}
