package resto.db.upgrade.script.v9_0;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * У каждого кассира появилось поле «Признак агента»
 */
public class AddUserFfdAgentTypeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("User");
            addForcedReplicationUserDependencies();
        }
        XMLEntityDao xmlDao = getXmlDao();
        for (XMLEntity user : xmlDao.iterateAll("User")) {
            XMLValue ffdAgentTypeProperty = user.tryGetProperty("ffdAgentType");
            // Users who already have the property, even null, are skipped, so a rerun keeps manual
            // values.
            if (ffdAgentTypeProperty != null) {
                continue;
            }

            ffdAgentTypeProperty = user.createProperty("ffdAgentType");

            XMLValue supplierProperty = user.tryGetProperty("supplier");
            // A missing or null supplier flag counts as false.
            boolean isSupplier = (supplierProperty != null && !supplierProperty.isNull()) &&
                    supplierProperty.getBooleanValue();

            // Если старый признак поставщика для кассира был выставлен, то при миграции заполним поле значением
            // «agentType="COMMISSIONER"» (комиссионер). В противном случае оставим поле пустым.
            if (isSupplier) {
                ffdAgentTypeProperty.setStringValue("COMMISSIONER");
            }
            else {
                // An explicit null is stored so that the property exists and the check above skips
                // this user on later runs.
                ffdAgentTypeProperty.makeNull();
            }

            xmlDao.update(user);
        }
    }
}
