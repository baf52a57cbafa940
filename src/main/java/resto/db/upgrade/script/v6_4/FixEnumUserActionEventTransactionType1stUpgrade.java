/*
 * Turns UserActionEvent.type values of PIOE rows from numeric codes, recognised as strings shorter
 * than 3 characters, into named transaction types. The steps run in a fixed order, and each one
 * depends on the columns left by the one before. First it stores the numeric type in typeOrdinal.
 * Next it works out a per-day PAYIN code in typePayIn while the types are still numeric. Then it
 * copies the exact type from linked AccountingTransaction rows. Last, it uses eventType and the
 * offset from typePayIn for the rows that are still short. Short types that no step can place are
 * left for the follow-up 2nd upgrade.
 */
package resto.db.upgrade.script.v6_4;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class FixEnumUserActionEventTransactionType1stUpgrade extends UpgradeScript {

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

        // The name of the string-length function depends on the database, so it is fetched once
        // and spliced into every query below.
        final String length = DBUtil.getCharLengthFunctionName(getConnection());

        // Выявление старых записей
        DBUtil.createOrAlterColumn(getConnection(), "UserActionEvent", "typeOrdinal", "int", true);

        // typeOrdinal IS NULL keeps a repeated run from overwriting the value saved on the first
        // run, when type may already hold text.
        executeUpdate(
                "UPDATE UserActionEvent                                  \n" +
                "   SET typeOrdinal = CAST(type AS int)                  \n" +
                " WHERE dtype = 'PIOE'                                   \n" +
                "   AND " + length + "(CAST(type AS char(20))) < 3       \n" +
                "   AND typeOrdinal IS NULL                              \n" +
                ";                                                       \n");

        // Создание вспомогательного столбца
        DBUtil.createOrAlterColumn(getConnection(), "UserActionEvent", "typePayIn", "int", true);

        // числовой код PAYIN за каждый день, если он за день однозначен
        executeUpdate(
                "UPDATE UserActionEvent                                  \n" +
                "   SET typePayIn = temp.typePayIn                       \n" +
                "  FROM (                                                \n" +
                "     SELECT CAST(date AS date) dateAsDate               \n" +
                "          , CAST(MIN(type) AS int) typePayIn            \n" +
                "       FROM UserActionEvent                             \n" +
                "      WHERE dtype = 'PIOE'                              \n" +
                "        AND eventType = 'PAYIN'                         \n" +
                "        AND " + length + "(CAST(type AS char(20))) < 3  \n" +
                "   GROUP BY CAST(date AS date)                          \n" +
                "     HAVING MIN(type) = MAX(type)                       \n" +
                ") temp                                                  \n" +
                " WHERE dtype = 'PIOE'                                   \n" +
                "   AND " + length + "(CAST(type AS char(20))) < 3       \n" +
                "   AND CAST(date AS date) = temp.dateAsDate             \n" +
                ";                                                       \n");

        // проставляем правильные значения
        DBUtil.alterColumnIfExists(getConnection(), "UserActionEvent", "type", "char(20)", false);

        // A linked AccountingTransaction gives the exact type, so it takes priority. The length
        // test limits this to rows that still hold a numeric code.
        executeUpdate(
                "UPDATE UserActionEvent                                                  \n" +
                "   SET type = temp.atType                                               \n" +
                "  FROM (SELECT uae.id uaeId                                             \n" +
                "             , at.type atType                                           \n" +
                "          FROM UserActionEvent uae                                      \n" +
                "          JOIN AccountingTransaction at ON (uae.id = at.causeEvent_id)  \n" +
                "         WHERE uae.dtype = 'PIOE'                                       \n" +
                "           AND uae.type <> at.type                                      \n" +
                "       ) temp                                                           \n" +
                " WHERE dtype = 'PIOE'                                                   \n" +
                "   AND id = temp.uaeId                                                  \n" +
                "   AND type <> temp.atType                                              \n" +
                "   AND " + length + "(CAST(type AS char(20))) < 3                       \n" +
                ";                                                                       \n");

        // остальные записи — по типу события и смещению от кода PAYIN за день
        executeUpdate(
                "UPDATE UserActionEvent                                             \n" +
                "   SET type = CASE WHEN eventType = 'PAYIN'  THEN 'PAYIN'          \n" +
                "                   WHEN eventType = 'PAYCOL' THEN 'PAYCOL'         \n" +
                "                   WHEN eventType = 'PAYOUT'                       \n" +
                "                    AND type = CAST((typePayIn + 2) AS char(20))   \n" +
                "                                             THEN 'PAYCOL'         \n" +
                "                   WHEN eventType = 'PAYOUT'                       \n" +
                "                    AND type = CAST((typePayIn + 1) AS char(20))   \n" +
                "                                             THEN 'PAYOUT'         \n" +
                "                   ELSE type                                       \n" +
                "              END                                                  \n" +
                " WHERE dtype = 'PIOE'                                              \n" +
                "   AND " + length + "(type) < 3                                    \n" +
                "   AND typePayIn IS NOT NULL                                       \n" +
                ";                                                                  \n");
    }

    @NotNull
    @Override
    public String getId() {
        // The script reports this fixed string as its identity rather than the bare class name.
        return "FixEnumUserActionEventTransactionType1stUpgrade2";
    }
}
