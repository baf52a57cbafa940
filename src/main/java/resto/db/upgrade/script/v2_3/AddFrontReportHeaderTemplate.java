/*
 * Adds a default report header to the chequePrintSettings of the CafeSetup singleton and saves it.
 * The header is four lines, each ending in the system line separator. A legal-name line and a
 * tax-id line sit between two dash rules. The tax-id line starts with a localized label, and
 * ${LegalName} and ${TaxId} are written as literal placeholders.
 */
package resto.db.upgrade.script.v2_3;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

public class AddFrontReportHeaderTemplate extends UpgradeScript {

    private static final String REPORT_HEADER_PROPERTY_NAME = "reportHeader";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        transformCafeSetup(cafeSetup);
        dao.update(cafeSetup);
    }

    /**
     * The method is public and static so it can be applied to any CafeSetup value, not only one
     * loaded by this script.
     */
    public static void transformCafeSetup(XMLValue cafeSetup) {
        XMLValue chequePrintSettings = cafeSetup.getProperty("chequePrintSettings");
        chequePrintSettings.createProperty(REPORT_HEADER_PROPERTY_NAME).setStringValue(getDefaultReportHeader());
    }

    private static String getDefaultReportHeader() {
        // CRLF is used only when the line.separator property is unset.
        String lineSeparator = System.getProperty("line.separator", "\r\n");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("------------------------------------------").append(lineSeparator);
        // The placeholder lines are padded with trailing spaces to a fixed width.
        stringBuilder.append("${LegalName}                              ").append(lineSeparator);
        stringBuilder.append(LocalizationUtil.getMessage(RestoDbSetupResources.DBSetup_tax_id)).append(" ${TaxId}                              ").append(lineSeparator);
        stringBuilder.append("------------------------------------------").append(lineSeparator);

        return stringBuilder.toString();
    }

}
