/*
 * Rewrites the balance map of the FrontBalances singleton so that each decimal value becomes a
 * node that wraps an amount property holding the same decimal, while keys are rebuilt from their
 * XML. The entity is saved once, after the whole map is replaced. Nothing happens when the
 * singleton or its balance is missing or null.
 */
package resto.db.upgrade.script.v1_5;

import java.util.HashMap;
import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/** Изменяем формат хранения характеристики StopListRecord.balance
 */
public class StopListUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity stopList = dao.tryLoadSingleton("FrontBalances");

        // если стоп-листа нет или в нем нет баланса - выходим
        if (stopList == null) return;
        final XMLValue balance = stopList.tryGetProperty("balance");
        if (balance == null || balance.isNull())
            return;

        // конвертируем все значения в balance
        Map<XMLValue, XMLValue> newItems = new HashMap<>();
        for (Map.Entry<XMLValue, XMLValue> entry : balance.getMapValue().entrySet()) {
            // Each new value starts as an empty 'amount' node, receives the old decimal, and its
            // XML is then wrapped inside a 'v' element.
            final XMLValue amount = XMLValue.newEmptyValue("amount");
            amount.setBigDecimalValue(entry.getValue().getBigDecimalValue());
            newItems.put(XMLValue.fromOuterXml(entry.getKey().getXml()), XMLValue.fromInnerXml(amount.getXml(), "v"));
        }
        balance.setMapValue(newItems);
        dao.update(stopList);
    }
}
