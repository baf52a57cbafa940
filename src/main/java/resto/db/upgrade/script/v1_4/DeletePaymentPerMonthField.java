/*
 * Drops the paymentPerMonth column from PaymentStrategy if present, then removes the
 * paymentPerMonth property from every Role entity.
 */
package resto.db.upgrade.script.v1_4;

import java.util.List;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Удаляет поле paymentPerMonth: колонку PaymentStrategy.paymentPerMonth
 * и свойство paymentPerMonth у ролей в таблице entity.
 */
public class DeletePaymentPerMonthField extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        log().info("Deleting column PaymentStrategy.paymentPerMonth");
        DBUtil.dropColumnIfExists(getConnection(), "PaymentStrategy", "paymentPerMonth");

        log().info("Deleting property Role.paymentPerMonth from data in 'entity' table");
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> entities = dao.loadAll("Role");
        for (XMLEntity entity : entities) {
            entity.tryDeleteProperty("paymentPerMonth");
            // Each role is updated whether or not it had the property, since the result of
            // tryDeleteProperty is ignored.
            dao.update(entity);
        }

    }
}
