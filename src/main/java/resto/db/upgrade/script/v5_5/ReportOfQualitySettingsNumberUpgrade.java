/*
 * Copies the integer certificateOfQualityReportNumber from the CafeSetup singleton's
 * reportOfQualitySettings into a string property, certificateOfQualityReportNumberStr, then saves
 * CafeSetup. Each missing link logs and returns without writing: no CafeSetup, no settings, no
 * number property, or a null number.
 */
package resto.db.upgrade.script.v5_5;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class ReportOfQualitySettingsNumberUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        final XMLEntity cafeSetup = dao.tryLoadSingleton("CafeSetup");
        if (cafeSetup == null) {
            LOG.info("CafeSetup not found, nothing to do");
            return;
        }

        final XMLValue reportOfQualitySettings = cafeSetup.tryGetProperty("reportOfQualitySettings");
        if (reportOfQualitySettings == null) {
            LOG.info("reportOfQualitySettings not found, nothing to do");
            return;
        }

        final XMLValue certificateOfQualityReportNumber = reportOfQualitySettings.tryGetProperty("certificateOfQualityReportNumber");
        if (certificateOfQualityReportNumber == null) {
            LOG.info("certificateOfQualityReportNumber not found, nothing to do");
            return;
        }

        if (certificateOfQualityReportNumber.isNull()) {
            LOG.info("certificateOfQualityReportNumber has no value, nothing to do");
            return;
        }

        // A stored 42 becomes the string "42"; the integer property itself is not removed.
        Integer number = certificateOfQualityReportNumber.getIntValue();

        XMLValue certificateOfQualityReportNumberStr = reportOfQualitySettings.getOrCreateProperty("certificateOfQualityReportNumberStr");
        certificateOfQualityReportNumberStr.setStringValue(number.toString());

        // Only the whole CafeSetup entity is saved; the nested property change is persisted as
        // part of it.
        dao.update(cafeSetup);
    }
}
