/*
 * For Department, CentralOffice, CentralStore and Manufacture entities, renames receivesGlobalData
 * to isCallCenter and keeps its boolean value. Only entities that have the old property and lack
 * the new one are changed. An entity that has both keeps both unchanged.
 */
package resto.db.upgrade.script.v3_6;

import java.util.Arrays;
import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class DepartmentRenameReceivesGlobalDataUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<String> classes = Arrays.asList("Department", "CentralOffice", "CentralStore", "Manufacture");
        for (String className : classes) {
            for (XMLEntity departmentEntity : dao.loadAll(className)) {
                if (departmentEntity.containsProperty("receivesGlobalData") && !departmentEntity.containsProperty("isCallCenter")) {
                    // The value is read before deleteProperty runs, because deleting first would
                    // lose it.
                    boolean receivesGlobalData = departmentEntity.getProperty("receivesGlobalData").getBooleanValue();
                    departmentEntity.createProperty("isCallCenter").setBooleanValue(receivesGlobalData);
                    departmentEntity.deleteProperty("receivesGlobalData");
                    dao.update(departmentEntity);
                }
            }
        }
    }
}
