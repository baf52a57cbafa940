/*
 * Gives every Product entity an assemblyChartModified property, null when absent, and writes each
 * product back; replicating servers also force Product replication.
 */
package resto.db.upgrade.script.v4_5;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Добавляет поле "дата изменения техкарты".
 */
public class AddProductAssemblyChartModifiedUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        if( isReplicatingRMS() ) {
            addForcedReplicationClass("Product");
        }

        final XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> products = dao.loadAll("Product");
        for (XMLEntity product : products) {
            // An existing value is kept; the XMLValue::makeNull factory is used only when the
            // property is missing.
            product.getOrCreateProperty("assemblyChartModified", XMLValue::makeNull);
            // The update runs for each product, even an unchanged one.
            dao.update(product);
        }

    }

}
