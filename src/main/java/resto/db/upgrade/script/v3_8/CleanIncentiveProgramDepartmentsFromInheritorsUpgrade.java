/*
 * Removes every entry from each IncentiveProgram's departments collection whose parsed id matches
 * no loaded Department entity. All Department ids are collected into a set first. Each program's
 * list is then filtered in place through its iterator, and the program is written back only when
 * something was removed.
 */
package resto.db.upgrade.script.v3_8;

import com.google.common.collect.Collections2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class CleanIncentiveProgramDepartmentsFromInheritorsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = getXmlDao();

        List<XMLEntity> incentiveProgramsXml = xmlDao.loadAll("IncentiveProgram");
        List<XMLEntity> allDepartmentsXml = xmlDao.loadAll("Department");

        // No isDeleted filter is applied, so every entity that loadAll returns counts as a valid
        // department.
        Set<Guid> allDepartmentIds = new HashSet<>(Collections2.transform(allDepartmentsXml, XMLEntity.FUNCTION_ID));

        for (XMLEntity programXml : incentiveProgramsXml) {
            if (programXml.hasProperty("departments")) {
                XMLValue departmentsProperty = programXml.getProperty("departments");
                // A null departments value has nothing to filter and is skipped.
                if (!departmentsProperty.isNull()) {
                    List<XMLValue> collectionValue = departmentsProperty.getCollectionValue();
                    Iterator<XMLValue> collectionIterator = collectionValue.iterator();
                    boolean changed = false;
                    while (collectionIterator.hasNext()) {
                        XMLValue currDepartmentXml = collectionIterator.next();
                        // Example: a list [A, B] where only A is a loaded department id becomes
                        // [A], and changed is set to true.
                        if (!allDepartmentIds.contains(Guid.parseUUID(currDepartmentXml.getText()))) {
                            // Iterator.remove is used because removing through the list during the
                            // for-each style walk would throw ConcurrentModificationException.
                            collectionIterator.remove();
                            changed = true;
                        }
                    }
                    // Programs with nothing removed are not saved, so a rerun on clean data issues
                    // no updates.
                    if (changed) {
                        xmlDao.update(programXml);
                    }
                }
            }
        }
    }
}
