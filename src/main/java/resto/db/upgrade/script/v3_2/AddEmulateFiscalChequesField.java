/*
 * For each CashRegister whose driver is one of the two virtual driver types and does not yet carry
 * emulateFiscalCheques, sets that flag on the driver. The flag is true when the driver has a
 * non-null printerDevice and false otherwise. Changed registers are collected and written in one
 * updateAll at the end.
 */
package resto.db.upgrade.script.v3_2;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddEmulateFiscalChequesField extends UpgradeScript{

    private static final String CASH_REGISTER_TYPE_NAME = "CashRegister";
    private static final String DRIVER_FIELD_NAME = "driver";
    private static final String EMULATE_FISCAL_CHEQUES_FIELD_NAME = "emulateFiscalCheques";
    private static final String PRINTER_DEVICE_FIELD_NAME = "printerDevice";

    /**
     * These names are compared by exact string match against the driver's concrete class name.
     */
    private static final String[] VIRTUAL_CASH_REGISTER_DRIVER_TYPE_NAMES = { "CashServerDriver", "ChequePrinterStub" };

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao xmlDao = getXmlDao();
        final List<XMLEntity> updatedCashRegisters = Lists.newArrayList();
        for (final XMLEntity cashRegister : xmlDao.loadAll(CASH_REGISTER_TYPE_NAME)) {
            final XMLValue driver = cashRegister.tryGetProperty(DRIVER_FIELD_NAME);
            // Registers with no driver property, or a null driver, are skipped.
            if (driver == null || driver.isNull()) {
                continue;
            }

            final String driverTypeName = driver.getConcreteClassName();
            // A driver that already has the flag is left alone, so running the script again
            // changes nothing.
            if (!ArrayUtils.contains(VIRTUAL_CASH_REGISTER_DRIVER_TYPE_NAMES, driverTypeName) ||
                    driver.containsProperty(EMULATE_FISCAL_CHEQUES_FIELD_NAME)) {
                continue;
            }

            final XMLValue printerDevice = driver.tryGetProperty(PRINTER_DEVICE_FIELD_NAME);
            // For example, a ChequePrinterStub driver with a printerDevice gets true, while a
            // CashServerDriver without one gets false.
            driver
                    .createProperty(EMULATE_FISCAL_CHEQUES_FIELD_NAME)
                    .setBooleanValue(printerDevice != null && !printerDevice.isNull());
            // The flag lives on the nested driver value, so it is the owning register entity that
            // is added to the batch for saving.
            updatedCashRegisters.add(cashRegister);
        }
        xmlDao.updateAll(updatedCashRegisters);
    }
}
