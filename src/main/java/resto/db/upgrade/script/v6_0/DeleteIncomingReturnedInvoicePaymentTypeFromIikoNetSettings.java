/*
 * Removes incoming-returned-invoice payment types from the applicable payment types of each
 * IikoNetSettings entity. It first collects the ids of all configurable payment types whose
 * document processor class is IncomingReturnedInvoiceProcessor. It then strips those ids from each
 * settings collection in place and updates each entity whose collection was not empty.
 */
package resto.db.upgrade.script.v6_0;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Удаление типа платежа входящей возвратной накладной из параметров айка-нета.
 */

public class DeleteIncomingReturnedInvoicePaymentTypeFromIikoNetSettings extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        Collection<Guid> guidsToDelete = dao.loadAll("ConfigurablePaymentType")
            .stream()
            .filter(e -> "IncomingReturnedInvoiceProcessor".equals(
                e.getProperty("documentProcessor").getConcreteClassName()))
            .map(XMLEntity::getId)
            .collect(Collectors.toList());

        List<XMLEntity> iikoNetSettingsList = dao.loadAll("IikoNetSettings");

        for (XMLEntity iikoNetSettings : iikoNetSettingsList) {
            XMLValue paymentTypes = iikoNetSettings.tryGetProperty("applicablePaymentTypes");

            // Settings that lack the property or have an empty list are not saved; the others are
            // updated even when nothing was removed.
            if (paymentTypes == null || paymentTypes.getCollectionValue().isEmpty()) {
                continue;
            }

            // Entries are compared by guid value against the collected ids.
            paymentTypes.getCollectionValue().removeIf(guid -> guidsToDelete.contains(guid.getGuidValue()));

            dao.update(iikoNetSettings);
        }
    }
}
