/*
 * Sets isDependsOnWeekDay to true on every QuickLabels entity where it is blank and saves only the
 * entities it changes; on a replicating RMS it also forces QuickLabels replication.
 */
package resto.db.upgrade.script.v5_5;

import org.apache.commons.lang3.StringUtils;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class SetQuickLabelsDependsOnWeekDayUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("QuickLabels");
        }

        for (XMLEntity quickLabels : getXmlDao().loadAll("QuickLabels")) {
            final XMLValue isDependsOnWeek = quickLabels.getOrCreateProperty("isDependsOnWeekDay");
            // Blank covers both a newly created property and an empty existing one; a stored false
            // is not blank and stays.
            if (StringUtils.isBlank(isDependsOnWeek.getStringValue())) {
                isDependsOnWeek.setBooleanValue(true);
                getXmlDao().update(quickLabels);
            }
        }
    }
}
