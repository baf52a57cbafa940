/*
 * Adds the evaluateSteadySalaryByHoursAndRate flag to the SalarySettings singleton when the flag
 * is missing. A value that is already there is never changed.
 */
package resto.db.upgrade.script.v6_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Добавление нового параметра для расчета фиксированной части зарплаты по формуле час * ставка
 */
public class AddEvaluateSteadySalaryToSalarySettings extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {

        // Forced replication is registered before the early returns, so it happens even when the
        // settings or the flag already exist.
        if (isReplicatingRMS()) addForcedReplicationClass("SalarySettings");

        XMLEntityDao xmlDao = getXmlDao();
        XMLEntity salarySettigs = xmlDao.tryLoadSingleton("SalarySettings");

        if (salarySettigs == null) {
            return;
        }

        XMLValue property = salarySettigs.tryGetProperty("evaluateSteadySalaryByHoursAndRate");

        if (property != null) {
            return;
        }

        property = salarySettigs.createProperty("evaluateSteadySalaryByHoursAndRate");
        // The new flag is true on a chain or on a replicating RMS, and false everywhere else.
        property.setBooleanValue(isChain() || isReplicatingRMS());

        xmlDao.update(salarySettigs);
    }
}
