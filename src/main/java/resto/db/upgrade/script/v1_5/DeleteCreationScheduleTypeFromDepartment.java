/*
 * Removes the creationScheduleType property from each stored Department entity.
 */
package resto.db.upgrade.script.v1_5;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class DeleteCreationScheduleTypeFromDepartment extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        deleteCreationScheduleTypeFromDepartment();
    }


    private void deleteCreationScheduleTypeFromDepartment() {
        log().info("Deleting property Department.creationScheduleType from data in 'entity' table");

        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> entities = dao.loadAll("Department", new String[]{});
        // Every department is saved again, even one that never had the property.
        for(XMLEntity entity : entities) {
            entity.tryDeleteProperty("creationScheduleType");
            dao.update(entity);
        }
    }
}
