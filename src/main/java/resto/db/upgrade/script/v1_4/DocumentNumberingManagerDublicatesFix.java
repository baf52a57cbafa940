/*
 * Deletes duplicate numbering settings and states. For each pair of documentType and department,
 * with null when there is no department, it keeps the first entity loadAll returns and deletes the
 * later ones. Settings and states are processed separately, each with its own key set.
 */
package resto.db.upgrade.script.v1_4;

import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Set;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.Pair;

public class DocumentNumberingManagerDublicatesFix extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws SQLException {
        cleanDublicates("DocumentNumberingSettings");
        cleanDublicates("DocumentNumberingState");
    }

    private void cleanDublicates(String className) {
        XMLEntityDao dao = getXmlDao();
        Set<Pair<String, Guid>> keys = Sets.newHashSet();
        for (XMLEntity setting : dao.loadAll(className)) {
            String docType = setting.getProperty("documentType").getStringValue();
            XMLValue departmentProperty = setting.tryGetProperty("department");
            Pair<String, Guid> key = Pair.create(docType, departmentProperty != null ? Guid.parseUUID(departmentProperty.getStringValue()) : null);
            // Set.add returns false for a key already seen. For example, a second setting of the
            // same document type with no department is deleted.
            if (!keys.add(key)) {
                dao.delete(setting);
            }
        }
    }
}
