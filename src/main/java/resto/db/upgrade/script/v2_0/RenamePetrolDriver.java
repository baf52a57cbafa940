/*
 * For each PetrolController entity, changes the concrete class of its driver property from
 * PetrolControllerDriver to PetrolControllerInfraLinkDriver. Each driver's class name and the
 * entity id are logged.
 */
package resto.db.upgrade.script.v2_0;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class RenamePetrolDriver extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        for(XMLEntity entity : dao.loadAll("PetrolController")) {
            XMLValue v = entity.getProperty("driver");
            String petrolDriverName = v.getConcreteClassName();
            LOG.info("Find petrolDriverName: " + petrolDriverName + ", id=" + entity.getId());
            // Only that exact class name is changed, and drivers of any other class are kept. The
            // entity is still saved on every pass, whether or not its driver changed.
            if ("PetrolControllerDriver".equals(petrolDriverName)) {
                LOG.info("Rename to PetrolControllerInfraLinkDriver...");
                v.setConcreteClassName("PetrolControllerInfraLinkDriver");
            }
            dao.update(entity);
        }

    }
}
