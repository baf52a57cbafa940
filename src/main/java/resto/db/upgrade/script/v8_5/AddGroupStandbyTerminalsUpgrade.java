/*
 * Gives every Group that lacks a standbyTerminals property an empty collection for it, then saves
 * that group; groups that already have the property, even an empty one, are not rewritten.
 */
package resto.db.upgrade.script.v8_5;

import com.google.common.collect.Lists;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

public class AddGroupStandbyTerminalsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        for (XMLEntity group : getXmlDao().iterateAll("Group")) {
            if (group.containsProperty("standbyTerminals")) continue;
            group.createProperty("standbyTerminals").setCollectionValue(Lists.newArrayList());
            getXmlDao().update(group);
        }
    }
}
