/*
 * Walks every Store and, where its code is empty or blank, copies localId into code, logs the
 * change and updates that store. Stores that already have a code are not written.
 */
package resto.db.upgrade.script.v2_1;

import org.springframework.util.StringUtils;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

/**
 * Скрипт проставляет код ресторана по его локальной идентификации RMS
 */
public class SetStoreCode extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {

        XMLEntityDao dao = getXmlDao();

        for (XMLEntity xmlEntity : dao.loadAll("Store")) {
            XMLValue codeValue = xmlEntity.getProperty("code");
            // hasText treats null, the empty string and whitespace-only text as missing, so a code
            // made only of spaces is replaced too.
            if (!StringUtils.hasText(codeValue.getStringValue())) {
                String localId = xmlEntity.getProperty("localId").getStringValue();
                LOG.info("Set code: " + localId + " for store: " + xmlEntity.getId());
                codeValue.setStringValue(localId);
                dao.update(xmlEntity);
            }
        }
    }
}
