/*
 * Moves billHeader and billFooter out of the CafeSetup singleton into a new nested
 * chequePrintSettings property. That property also gets an empty mainTemplates property. The
 * settings are read, transformed in memory by transformCafeSetup and saved back with a single
 * update.
 */
package resto.db.upgrade.script.v2_0;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class IntroductionOfChequePrintSettings extends UpgradeScript {

    private static final String PROPERTY_BILL_HEADER = "billHeader";
    private static final String PROPERTY_BILL_FOOTER = "billFooter";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        transformCafeSetup(cafeSetup);
        dao.update(cafeSetup);
    }

    /**
     * Static and working on an XMLValue, so it can be run without a DAO. It expects both bill
     * properties to be present, because getProperty is called on each before anything is changed.
     */
    static void transformCafeSetup(XMLValue cafeSetup) {
        String billHeader = cafeSetup.getProperty(PROPERTY_BILL_HEADER).getStringValue();
        String billFooter = cafeSetup.getProperty(PROPERTY_BILL_FOOTER).getStringValue();

        // Both values are read into locals before the properties are deleted. Reversing the order
        // would lose the texts that are copied into chequePrintSettings below.
        cafeSetup.deleteProperty(PROPERTY_BILL_HEADER);
        cafeSetup.deleteProperty(PROPERTY_BILL_FOOTER);
        XMLValue chequePrintSettings = cafeSetup.createProperty("chequePrintSettings");
        chequePrintSettings.createProperty(PROPERTY_BILL_HEADER).setStringValue(billHeader);
        chequePrintSettings.createProperty(PROPERTY_BILL_FOOTER).setStringValue(billFooter);
        chequePrintSettings.createProperty("mainTemplates");
    }
}
