/*
 * Renames pouring-related properties inside each Group's petrolSetup value to their fuelling
 * names, using a fixed old-to-new map. It then renames two UserEvent event types.
 */
package resto.db.upgrade.script.v1_5;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class RenamePouringToFuelling extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Keys are old property names, values the new names; the map is passed as a whole to
        // tryRenameProperties.
        Map<String, String> oldToNewPropertyMapping = Maps.newHashMap();
        oldToNewPropertyMapping.put("warnIfPouringAllowedSeconds", "warnIfFuellingAllowedSeconds");
        // Each old "stoped" key maps to its own new property.
        oldToNewPropertyMapping.put("warnIfPouringStopedForSeconds", "warnIfFuellingStoppedForSeconds");
        oldToNewPropertyMapping.put("commitIfPouringStopedForSeconds", "commitIfFuellingStoppedForSeconds");
        oldToNewPropertyMapping.put("warnIfOrderNotClosedAfterPouringSeconds", "warnIfOrderNotClosedAfterFuellingSeconds");

        List<XMLEntity> entities = getXmlDao().loadAll("Group");
        for (XMLEntity entity : entities) {
            XMLValue petrolSetup = entity.tryGetProperty("petrolSetup");
            // Groups without petrolSetup are skipped.
            if (petrolSetup == null) continue;

            tryRenameProperties(entity, petrolSetup, oldToNewPropertyMapping);
        }

        // This maps another old event type to the same new type as the earlier petroleum rename,
        // so both old names end up as one.
        executeUpdate("update UserEvent set eventType='petroleumOrderMovedToDryTable' where eventType='petrolOrderMovedToDryTable'");
        executeUpdate("update UserEvent set eventType='petroleumOrderNotClosedAfterFuelling' where eventType='petrolOrderNotClosedAfterPouringSeconds'");
    }
}
