/*
 * Copies each user's advance amount from the PaymentStrategy table into that user's XML entity.
 * First the advance column of PaymentStrategy is altered in place, reusing its current column
 * type. Users that already hold a non-zero advance are skipped. For each remaining user, the
 * strategy whose date range contains today is looked up and its advance is written to the user.
 */
package resto.db.upgrade.script.v5_0;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import org.intellij.lang.annotations.Language;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DecimalUtils;

public class MoveAdvanceFromPaymentStrategyToUserUpgrade extends UpgradeScript {

    /**
     * The date range is half-open: today must be on or after dateFrom and strictly before dateTo.
     * For example, a strategy with dateTo equal to today does not match, while one with dateFrom
     * equal to today does.
     */
    @Language("SQL")
    private static final String SELECT_ADVANCE_SQL =
            "SELECT advance FROM PaymentStrategy                        \n" +
            "   WHERE employee = ?                                      \n" +
            "       AND CAST(CURRENT_TIMESTAMP AS DATE) >= dateFrom     \n" +
            "       AND CAST(CURRENT_TIMESTAMP AS DATE) < dateTo        \n";

    @Override
    public void runUpgradeScript() throws Exception {
        Connection connection = getConnection();
        DBUtil.alterColumnIfExists(connection, "PaymentStrategy", "advance", DBUtil.getColumnType(connection, "PaymentStrategy", "advance"), false);

        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> users = dao.loadAll("User");
        for(XMLEntity user : users) {
            XMLValue xmlAdvance = user.tryGetProperty("advance");
            // A missing property or a value equal to zero counts as unset and gets filled; any
            // other value is kept as it is.
            if(xmlAdvance != null && !DecimalUtils.areEqual(xmlAdvance.getBigDecimalValue(), BigDecimal.ZERO)) {
                continue;
            }
            Guid userId = user.getId();
            List<Object[]> rows = DBUtil.executeQuery(connection, SELECT_ADVANCE_SQL, userId);
            // More than one strategy covering today aborts the whole upgrade with an exception,
            // while no matching strategy leaves the user unchanged.
            if(rows.size() > 1) {
                throw RestoException.format("%d payment strategies found at current date matching user id %s while not more than one expected.", rows.size(), userId);
            } else if(rows.isEmpty()) {
                continue;
            }
            if(xmlAdvance == null) {
                xmlAdvance = user.createProperty("advance");
            }
            // The value is converted through its text form, so the column's JDBC type does not
            // matter as long as the text parses as a BigDecimal.
            BigDecimal advance = new BigDecimal(rows.get(0)[0].toString());
            xmlAdvance.setBigDecimalValue(advance);
            dao.update(user);
        }
    }
}
