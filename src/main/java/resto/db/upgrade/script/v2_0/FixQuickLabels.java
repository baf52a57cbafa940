/*
 * Drops every label with a negative y coordinate from each stored QuickLabels entity, then saves
 * all the entities together in one updateAll call. The label map is keyed by the label value,
 * which carries the y property, and the value it maps to is ignored.
 */
package resto.db.upgrade.script.v2_0;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class FixQuickLabels extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> quickLabelsList = dao.loadAll("QuickLabels");
        for(XMLEntity quickLabels: quickLabelsList) {
            fixSingleQuickLabels(quickLabels);
        }
        dao.updateAll(quickLabelsList);
    }

    @VisibleForTesting
    static void fixSingleQuickLabels(XMLValue quickLabels) {
        XMLValue labelsProperty = quickLabels.getOrCreateProperty("labels");
        // The map is copied into a new HashMap so entries can be removed through the iterator and
        // the result then set back as a whole. With keys at y of -1, 0 and 3, only the -1 key is
        // removed.
        Map<XMLValue, XMLValue> labels = Maps.newHashMap(labelsProperty.getMapValue());
        Iterator<Map.Entry<XMLValue, XMLValue>> iterator = labels.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<XMLValue, XMLValue> entry = iterator.next();
            // A key with no y property is not checked for here before getIntValue is called on it.
            if (entry.getKey().getProperty("y").getIntValue() < 0) {
                iterator.remove();
            }
        }
        labelsProperty.setMapValue(labels);
    }
}
