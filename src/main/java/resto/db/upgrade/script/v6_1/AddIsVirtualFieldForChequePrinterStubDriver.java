/*
 * Adds an isVirtual flag to the driver of every cash register whose driver's concrete class is
 * ChequePrinterStub. The flag is true when the register has no agentId or its agentId equals
 * Guid.EMPTY. Changed registers are collected and written in one batch after the loop.
 */
package resto.db.upgrade.script.v6_1;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddIsVirtualFieldForChequePrinterStubDriver extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao xmlDao = getXmlDao();
        final List<XMLEntity> updatedCashRegisters = Lists.newArrayList();

        for (final XMLEntity cashRegister : xmlDao.loadAll("CashRegister")) {
            final XMLValue driver = cashRegister.tryGetProperty("driver");
            // Registers with no driver, or a null driver, are skipped and are not written back.
            if (driver ==null || driver.isNull()) {
                continue;
            }

            final String driverTypeName = driver.getConcreteClassName();

            if (!StringUtils.equals(driverTypeName, "ChequePrinterStub")) {
                continue;
            }

            final XMLValue agentId = cashRegister.tryGetProperty("agentId");
            // Both a missing agentId and the empty Guid count as virtual, so a register bound to a
            // real agent gets false.
            driver.tryCreateProperty("isVirtual").setBooleanValue(agentId == null || Guid.EMPTY.equals(agentId.getGuidValue()));
            updatedCashRegisters.add(cashRegister);
        }

        // Only ChequePrinterStub registers are in this list, so other registers are never
        // rewritten.
        xmlDao.updateAll(updatedCashRegisters);
    }
}
