/*
 * Replaces the boolean printKitchenChequeBarcode on each RestaurantSection with the string
 * property printKitchenBarcodeType: true becomes "PER_DISH", while false or no value becomes
 * "NEVER". Sections that already have the new property are skipped, so the script can run again
 * without changing anything.
 */
package resto.db.upgrade.script.v6_4;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class SetRestaurantSectionPrintKitchenBarcodeTypeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> sections = dao.loadAll("RestaurantSection");
        for (XMLEntity section : sections) {
            // если поле уже заполнено (например, повторный прогон), ничего не делаем
            if (!section.isPropertyNull("printKitchenBarcodeType"))
                continue;

            boolean printBarcode;
            // A missing or null old flag counts as false. There is then nothing to delete, so
            // deleteProperty is called only in the else branch.
            if (section.isPropertyNull("printKitchenChequeBarcode")) {
                printBarcode = false;
            } else {
                printBarcode = section.getProperty("printKitchenChequeBarcode").getBooleanValue();
                section.deleteProperty("printKitchenChequeBarcode");
            }
            // createProperty is safe to call here because the check above has already made sure
            // the new property is null.
            section.createProperty("printKitchenBarcodeType").setStringValue(
                    printBarcode ? "PER_DISH" : "NEVER"
            );
            dao.update(section);
        }
    }

}
