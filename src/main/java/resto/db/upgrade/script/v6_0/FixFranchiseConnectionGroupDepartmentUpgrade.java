/*
 * Loads every ConnectionGroup and gives each entry of its departments collection the Department
 * class when its concrete class name is empty, skipping groups whose departments property is null.
 */
package resto.db.upgrade.script.v6_0;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

// Проставляем класс Department элементам departments у ConnectionGroup, если класс не указан
public class FixFranchiseConnectionGroupDepartmentUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        for (XMLEntity connectionGroupEntity: getXmlDao().loadAll("ConnectionGroup")) {
            // Tracks whether any entry was rewritten, so groups with no change are never written
            // back.
            boolean changed = false;
            if (!connectionGroupEntity.isPropertyNull("departments")) {
                for (XMLValue departmentIdItem : connectionGroupEntity.getProperty("departments").getCollectionValue()) {
                    if (departmentIdItem.getConcreteClassName("").isEmpty()) {
                        departmentIdItem.setConcreteClassName("Department");
                        changed = true;
                    }
                }
            }
            if (changed) {
                getXmlDao().update(connectionGroupEntity);
            }
        }
    }
}
