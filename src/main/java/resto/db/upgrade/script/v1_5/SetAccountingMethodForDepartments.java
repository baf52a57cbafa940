/*
 * Sets accountingMethod to SLIDING_AVERAGE on each Department, Manufacture, OrgDevelopment,
 * CentralStore and CentralOffice entity whose property is null, saving each changed entity through
 * the XML DAO and leaving entities that already have a method unchanged.
 */
package resto.db.upgrade.script.v1_5;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * устанавливаем способ учета для цехов у которых он не задан на скользящий среднее
 */
public class SetAccountingMethodForDepartments extends UpgradeScript {
    @Override
    @SuppressWarnings("unchecked")
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> xmlEntities = dao.loadAll("Department", "Manufacture", "OrgDevelopment", "CentralStore", "CentralOffice");
        for (XMLEntity xmlEntity : xmlEntities) {
            if (xmlEntity.isPropertyNull("accountingMethod")) {
                xmlEntity.getOrCreateProperty("accountingMethod").setText("SLIDING_AVERAGE");
                dao.update(xmlEntity);
            }
        }
    }
}
