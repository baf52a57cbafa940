/*
 * Clears placeholder start balance dates on Account entities that hold no real start balance,
 * reading and writing them through the XML entity DAO. An account is changed only when all of
 * these hold: startBalanceDate is present and not null but not after DateUtils.MIN_DATE,
 * startBalanceSum is missing, null or zero, and startBalanceTransactionId is missing or null. Each
 * matching account has its date set to null in memory and is logged. All collected accounts are
 * written back after the scan finishes.
 */
package resto.db.upgrade.script.v4_3;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

public class FixAccountsStartBalanceDatesUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Any date at or before this value counts as a placeholder rather than a real start date.
     */
    private static final Date FAKE_DATE = DateUtils.MIN_DATE;

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = getXmlDao();

        List<XMLEntity> accounts = xmlDao.loadAll("Account");
        List<XMLEntity> accountsToUpdate = new ArrayList<>();
        for (XMLEntity account : accounts) {
            if (!account.hasProperty("startBalanceDate")) {
                continue;
            }

            XMLValue xmlStartBalanceDate = account.getProperty("startBalanceDate");
            if (xmlStartBalanceDate.isNull()) {
                continue;
            }

            Date startBalanceDate = xmlStartBalanceDate.getDateValue();
            // after() is strict, so a date exactly equal to MIN_DATE still falls through and is
            // cleared.
            if (startBalanceDate.after(FAKE_DATE)) {
                continue;
            }

            if (account.hasProperty("startBalanceSum")) {
                BigDecimal startBalanceSum = account.getProperty("startBalanceSum").getBigDecimalValue();
                // A nonzero opening sum marks a real start balance, so the account keeps its date.
                if (startBalanceSum != null && !DecimalUtils.areEqual(BigDecimal.ZERO, startBalanceSum)) {
                    continue;
                }
            }

            // A linked start balance transaction also marks the balance as real.
            if (account.hasProperty("startBalanceTransactionId")
                    && !account.getProperty("startBalanceTransactionId").isNull()) {
               continue;
            }

            // The message and the property lookups it needs are built only when info logging is
            // on.
            if (LOG.isInfoEnabled()) {
                String accountCode = null;
                if (account.hasProperty("code")) {
                    accountCode = account.getProperty("code").getStringValue();
                }

                String accountType = "(unknown)";
                if (account.hasProperty("type")) {
                    accountType = account.getProperty("type").getStringValue();
                }

                LOG.info(
                        String.format("Account \"%s\" of \"%s\" type (code: %s) has incorrect start balance date: %s",
                                LocalizationUtil.getLocalizableValue(account.getProperty("name")),
                                accountType,
                                accountCode, startBalanceDate));
            }

            // This only changes the loaded entity; nothing reaches the database until the update
            // loop below.
            xmlStartBalanceDate.setDateValue(null);
            accountsToUpdate.add(account);
        }

        // With no matching account, the summary log and the updates are both skipped.
        if (accountsToUpdate.isEmpty()) {
            return;
        }

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Updating %d account(s) with incorrect start balance date(s).", accountsToUpdate.size()));
        }

        for (XMLEntity account : accountsToUpdate) {
            xmlDao.update(account);
        }
    }
}
