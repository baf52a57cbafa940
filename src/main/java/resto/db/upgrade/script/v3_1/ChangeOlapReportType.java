/*
 * Adds a reportType to every OlapReportSetting based on its reportId: salesOlapConfig maps to
 * SALES and transactionsOlapConfig maps to TRANSACTIONS. Entities with no reportId, or a null
 * string value, are skipped. Every other entity is passed to saveOrUpdate, even when its id
 * matched neither name.
 */
package resto.db.upgrade.script.v3_1;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class ChangeOlapReportType extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> reportSettings = dao.loadAll("OlapReportSetting");
        for (final XMLEntity entity : reportSettings) {
            final XMLValue reportId = entity.tryGetProperty("reportId");
            // A missing property and a null string are treated alike, which avoids calling equals
            // on null below.
            if (reportId == null || reportId.getStringValue() == null)
                continue;

            if (reportId.getStringValue().equals("salesOlapConfig"))
                entity.createProperty("reportType").setStringValue("SALES");
            else if (reportId.getStringValue().equals("transactionsOlapConfig"))
                entity.createProperty("reportType").setStringValue("TRANSACTIONS");
            // This runs for unmatched ids too, so a setting with reportId "other" is saved again
            // without any reportType.
            dao.saveOrUpdate(entity);
        }
    }
}
