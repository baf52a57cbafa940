/*
 * Loads every ScheduleType entity and rewrites its name through a fixed two-entry replacement map,
 * saving only entities whose name matches a key.
 */
package resto.db.upgrade.script.v3_9;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/** Заменяет некорректные названия смен ("Дневная смены" -> "Дневная смена", "Ночная смены" -> "Ночная смена") */
public class FixScheduleTypeNameUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // A name must equal a key exactly to be replaced. Any other name, including one that
        // differs only in spaces or letter case, is left unchanged.
        Map<String, String> replaces = new HashMap<String, String>();
        replaces.put("Дневная смены", "Дневная смена");
        replaces.put("Ночная смены", "Ночная смена");


        List<XMLEntity> scheduleTypes = getXmlDao().loadAll("ScheduleType");
        for (XMLEntity scheduleType : scheduleTypes) {
            XMLValue name = scheduleType.tryGetProperty("name");

            if (name == null)
                // Иногда название бывает null
                continue;

            String nameStr = name.getStringValue();
            if (!replaces.containsKey(nameStr))
                continue;

            name.setStringValue(replaces.get(nameStr));
            // Each corrected entity is saved right away on its own, so the entities that are not
            // affected are never written.
            getXmlDao().update(scheduleType);
        }
    }
}
