/*
 * Migrates each RestaurantSection from the boolean printServiceChequeOnPay to the string option
 * autoServicePrintOnPay, saving every section it converts.
 */
package resto.db.upgrade.script.v7_2;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class SetRestaurantSectionAutoServicePrintTimeOptionUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> sections = dao.loadAll("RestaurantSection");
        for (XMLEntity section : sections) {
            // Sections whose autoServicePrintOnPay already has a value are skipped, so a rerun
            // leaves converted sections alone.
            if (!section.isPropertyNull("autoServicePrintOnPay")) {
                continue;
            }
            boolean serviceChequeOnPay;
            // A null old flag counts as false; a non-null one is read and then deleted so only the
            // new option remains.
            if (section.isPropertyNull("printServiceChequeOnPay")) {
                serviceChequeOnPay = false;
            } else {
                serviceChequeOnPay = section.getProperty("printServiceChequeOnPay").getBooleanValue();
                section.deleteProperty("printServiceChequeOnPay");
            }
            // Example: printServiceChequeOnPay true yields BEFORE_PAY, while false or null yields
            // NEVER.
            section.createProperty("autoServicePrintOnPay")
                    .setStringValue(serviceChequeOnPay ? "BEFORE_PAY" : "NEVER");
            dao.update(section);
        }
    }
}
