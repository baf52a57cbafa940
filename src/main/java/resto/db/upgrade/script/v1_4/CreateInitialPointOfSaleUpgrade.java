/*
 * For each Group that references a cash register but lists no points of sale, creates a
 * PointOfSale bound to that register and makes it the group's only listed point. The point is
 * named after the register's friendlyName, or gets a default name when that is missing or blank.
 * Groups that already list a point are skipped, so a rerun creates nothing new.
 */
package resto.db.upgrade.script.v1_4;

import java.util.List;

import org.dom4j.tree.BaseElement;
import org.springframework.util.StringUtils;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Создание точки продажи, если в группе есть кассовый аппарат.
 * Если точка продажи уже есть, не создаём.
 */
public class CreateInitialPointOfSaleUpgrade extends UpgradeScript {
    public CreateInitialPointOfSaleUpgrade() {
        super("CreateInitialPointOfSaleUpgrade");
    }

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        final List<XMLEntity> groups = dao.loadAll("Group");
        for (XMLEntity group : groups) {
            final XMLEntity cashRegister = dao.tryGetXMLEntityProperty(group, "cashRegister");
            // A group whose cashRegister reference does not resolve to an entity is skipped.
            if (cashRegister == null) continue;
            XMLValue pointsOfSale = group.tryGetProperty("pointsOfSale");
            if (checkPointOfSaleExists(pointsOfSale)) continue;

            final Guid cashRegisterId = cashRegister.getId();
            final Guid posId = Guid.next();

            XMLEntity pointOfSale = XMLEntity.newEntity("PointOfSale", posId);
            pointOfSale.createProperty("name").setText(getNameForPointOfSale(cashRegister));
            pointOfSale.createProperty("cashRegister").setReferenceValue(cashRegisterId, "CashRegister");
            // The point is saved before the group is changed to list it.
            dao.saveOrUpdate(pointOfSale);

            if (pointsOfSale == null)
                pointsOfSale = group.createProperty("pointsOfSale");
            // Clearing first removes any leftover content of the property, leaving exactly one
            // item after the add below.
            pointsOfSale.clearValue();
            // The item is added as a raw dom4j "i" element whose text is the formatted Guid.
            pointsOfSale.getElement().add(new BaseElement("i").addText(posId.format()));
            dao.update(group);

        }
    }

    private static String getNameForPointOfSale(XMLValue cashRegister) {
        final String DEFAULT_NAME = "Точка продаж";

        XMLValue nameProperty = cashRegister.tryGetProperty("friendlyName");
        if (nameProperty == null) return DEFAULT_NAME;

        final String cashRegisterName = nameProperty.getText();
        // StringUtils.hasText is false for null, empty or whitespace-only text, so all three fall
        // back to the default name.
        return StringUtils.hasText(cashRegisterName) ? cashRegisterName : DEFAULT_NAME;
    }

    /**
     * Проверить существование точки продаж для группы по её свойству pointsOfSale.
     */
    private static boolean checkPointOfSaleExists(XMLValue pointsOfSale) {
        // True only when the property exists and has at least one child element; a present but
        // empty list counts as no point.
        return pointsOfSale != null && pointsOfSale.getElement().elements() != null
                && !pointsOfSale.getElement().elements().isEmpty();
    }
}
