/*
 * Adds a nullable lastModifyNode column to the entity table if it is absent, then copies each
 * entity's lastModifyNode XML property (or null when the property is missing) into its record and
 * saves it without changing its revision.
 */
package resto.db.upgrade.script.v1_5;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class SetLastModifyNodeToEntityRecord extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.createColumnIfNotExists(getConnection(), "entity", "lastModifyNode", "uniqueidentifier NULL");

        XMLEntityDao dao = getXmlDao();
        for (XMLEntity entity : dao.iterateAll()) {
            XMLValue lastModifyNodeProperty = entity.tryGetProperty("lastModifyNode");
            Guid lastModifyNodeId = lastModifyNodeProperty == null ? null : lastModifyNodeProperty.getGuidValue();
            entity.getRecord().setLastModifyNode(lastModifyNodeId);
            dao.updateWithSameRevision(entity);
        }
    }
}
