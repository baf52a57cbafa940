/*
 * Sets periodType to CUSTOM on every FilterDateRangeCriteria filter in the stored OLAP report
 * settings. A setting is saved only if at least one of its filters matched. If the RMS is
 * replicating, the type is first marked for forced replication so the changed settings are passed
 * on.
 */
package resto.db.upgrade.script.v3_9;

import java.util.List;
import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class SetDefaultDatePeriodForOlapReportSettingsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Replication is registered before any entity is changed, so every save below falls under
        // it.
        if (isReplicatingRMS())
            addForcedReplicationClass("OlapReportSetting");

        List<XMLEntity> settingsXmlList = getXmlDao().loadAll("OlapReportSetting");
        for (XMLEntity olapXmlSetting : settingsXmlList) {
            final XMLValue filtersProperty = olapXmlSetting.tryGetProperty("filters");
            if (filtersProperty == null) {
                continue;
            }

            final Map< XMLValue, XMLValue > filterMap = filtersProperty.getMapValue();
            boolean changed = false;
            for (final XMLValue filterXml : filterMap.values()) {
                // нулл не трогаем
                if (filterXml.isNull() || !"FilterDateRangeCriteria".equals(filterXml.getConcreteClassName())) {
                    continue;
                }
                // Any periodType value already on the filter is overwritten with CUSTOM.
                final XMLValue periodTypeProperty = filterXml.tryCreateProperty("periodType");
                periodTypeProperty.setText("CUSTOM");
                changed = true;
            }

            // Settings with no date-range filter are not saved again, which avoids needless
            // writes.
            if (changed) {
                getXmlDao().saveOrUpdate(olapXmlSetting);
            }
        }
    }
}
