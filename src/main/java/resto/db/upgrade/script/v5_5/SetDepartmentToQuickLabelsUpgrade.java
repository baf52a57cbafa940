/*
 * On a non-chain node, forces QuickLabels replication and fills the department of every
 * QuickLabels entity that has none with the current RMS department.
 */
package resto.db.upgrade.script.v5_5;

import org.apache.commons.lang3.StringUtils;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class SetDepartmentToQuickLabelsUpgrade extends UpgradeScript {
    @Override public void runUpgradeScript() throws Exception {
        if (isChain()) return;

        addForcedReplicationClass("QuickLabels");

        Guid departmentId = getCurrentRmsDepartmentId();

        final XMLEntityDao dao = getXmlDao();

        for (XMLEntity labels : dao.loadAll("QuickLabels")) {
            XMLValue property = labels.tryCreateProperty("department");

            // A blank string value means no department yet; existing departments are kept, though
            // each entity is saved either way.
            if (StringUtils.isBlank(property.getStringValue())) {
                property.setConcreteClassName("Department");
                property.setGuidValue(departmentId);
            }

            dao.update(labels);
        }
    }


}
