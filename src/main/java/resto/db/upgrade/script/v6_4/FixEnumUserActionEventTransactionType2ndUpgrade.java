/*
 * Finishes the conversion of UserActionEvent.type for PIOE rows that still hold a code shorter
 * than 3 characters after the 1st upgrade. If such rows remain, it logs how many there are and
 * applies four mappings, from the newest build window to the oldest. It then counts again and, if
 * rows are still left, logs a stack trace that contains a query for listing them. If none were
 * left at the start, it drops the helper columns typeOrdinal and typePayIn instead. selectBadCount
 * supplies both counts.
 */
package resto.db.upgrade.script.v6_4;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

public class FixEnumUserActionEventTransactionType2ndUpgrade extends UpgradeScript {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {

        // проверка существования таблицы
        if (!DBUtil.tableExists(getConnection(), "UserActionEvent")) {
            return;
        }

        // проверка существования столбца
        if (!DBUtil.columnExists(getConnection(), "UserActionEvent", "type")) {
            return;
        }

        final String length = DBUtil.getCharLengthFunctionName(getConnection());

        // смотрим, сколько UserActionEvent'ов с проблемами такого типа ещё выявлено
        long badTypeCount = selectBadCount();

        // The later queries change short types with a dtype = 'PIOE' filter, like the count.
        if (badTypeCount > 0) {

            // Reaching this branch means the 1st upgrade left rows it could not resolve, so the
            // remaining fixes are guesses based on dates.
            LOG.warn.format("There are still %d UserActionEvent records with unknown transaction type. Using heuristics", badTypeCount);

            // записи после первого обновления до сборки 6.4.1613.0 и выше
            executeUpdate(
                    "UPDATE UserActionEvent                                     \n" +
                    "   SET type = CASE type                                    \n" +
                    "           WHEN '13' THEN 'PAYOUT'                         \n" +
                    "           WHEN '14' THEN 'PAYCOL'                         \n" +
                    "           ELSE type                                       \n" +
                    "       END                                                 \n" +
                    " WHERE " + length + "(type) < 3                            \n" +
                    "   AND dtype = 'PIOE'                                      \n" +
                    "   AND date >= (SELECT MIN(ExecutionDate)                  \n" +
                    "                  FROM UpgradeScripts                      \n" +
                    "                 WHERE buildNumber >= '6.4.1613.0'         \n" +
                    "                   AND buildNumber LIKE '_._.____.0 %')    \n" +
                    ";                                                          \n");

            // записи после первого обновления до сборки 6.0.3006.0 и выше
            executeUpdate(
                    "UPDATE UserActionEvent                                     \n" +
                    "   SET type = CASE type                                    \n" +
                    "           WHEN '12' THEN 'PAYOUT'                         \n" +
                    "           WHEN '13' THEN 'PAYCOL'                         \n" +
                    "           ELSE type                                       \n" +
                    "       END                                                 \n" +
                    " WHERE " + length + "(type) < 3                            \n" +
                    "   AND dtype = 'PIOE'                                      \n" +
                    "   AND date >= (SELECT MIN(ExecutionDate)                  \n" +
                    "                  FROM UpgradeScripts                      \n" +
                    "                 WHERE buildNumber >= '6.0.3006.0'         \n" +
                    "                   AND buildNumber LIKE '_._.____.0 %')    \n" +
                    ";                                                          \n");

            // записи после первого обновления до сборки 3.3.10123.0 и выше
            executeUpdate(
                    "UPDATE UserActionEvent                                     \n" +
                    "   SET type = CASE type                                    \n" +
                    "           WHEN '11' THEN 'PAYOUT'                         \n" +
                    "           WHEN '12' THEN 'PAYCOL'                         \n" +
                    "           ELSE type                                       \n" +
                    "       END                                                 \n" +
                    " WHERE " + length + "(type) < 3                            \n" +
                    "   AND dtype = 'PIOE'                                      \n" +
                    "   AND date >= (SELECT MIN(ExecutionDate)                  \n" +
                    "                  FROM UpgradeScripts                      \n" +
                    "                 WHERE buildNumber >= '3.3.10123.0'        \n" +
                    "                   AND (buildNumber LIKE '_._.____.0 %'    \n" +
                    "                     OR buildNumber LIKE '_._._____.0 %')) \n" +
                    ";                                                          \n");

            // это заглушка на остальные случаи
            executeUpdate(
                    "UPDATE UserActionEvent                               \n" +
                    "   SET type = CASE type                              \n" +
                    "           WHEN '10' THEN 'PAYOUT'                   \n" +
                    "           WHEN '11' THEN 'PAYCOL'                   \n" +
                    "           ELSE type                                 \n" +
                    "       END                                           \n" +
                    " WHERE " + length + "(type) < 3                      \n" +
                    "   AND dtype = 'PIOE'                                \n" +
                    ";                                                    \n");

            // смотрим, сколько UserActionEvent'ов с проблемами такого типа всё ещё выявлено
            badTypeCount = selectBadCount();

            // Rows left at this point hold codes that none of the passes map. The logged query
            // selects typePayIn, which works because the helper columns are dropped only in the
            // else branch.
            if (badTypeCount > 0) {
                // пишем в лог
                LOG.warn.stacktrace(RestoException.format(
                        "There are %d UserActionEvent records with unknown transaction type%n" +
                        "Use following query to list them:%n%s", badTypeCount,
                        "SELECT date d, eventType, type, typePayIn, session_number, comment, sum, session_id, * \n" +
                        "  FROM UserActionEvent                                                                 \n" +
                        " WHERE dtype IN ('PIOE')                                                               \n" +
                        "   AND " + length + "(type) < 3                                                        \n" +
                        " ORDER BY date;                                                                        \n"
                ));
            }
        } else {
            // следы вспомогательнго столбца необходимо убрать
            DBUtil.dropColumnIfExists(getConnection(), "UserActionEvent", "typeOrdinal");
            DBUtil.dropColumnIfExists(getConnection(), "UserActionEvent", "typePayIn");
        }
    }

    /**
     * Counts the PIOE rows whose type is still shorter than 3 characters, which is the same filter
     * the heuristic updates use. The single result is read as a Number and returned as a long.
     */
    private long selectBadCount() {
        final String length = DBUtil.getCharLengthFunctionName(getConnection());

        final Number badTypeCount = (Number) new QueryBuilder(
                "SELECT COUNT(*) c FROM UserActionEvent  \n" +
                " WHERE dtype = 'PIOE'                   \n" +
                "   AND " + length + "(type) < 3         \n" +
                ";                                       \n")
                .uniqueResult(getConnection(), 0L);
        return badTypeCount.longValue();
    }

    @NotNull
    @Override
    public String getId() {
        // The script reports this fixed string as its identity rather than the bare class name.
        return "FixEnumUserActionEventTransactionType2ndUpgrade2";
    }
}
