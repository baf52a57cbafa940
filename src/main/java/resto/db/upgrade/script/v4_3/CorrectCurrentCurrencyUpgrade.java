/*
 * Changes the Corporation singleton's currency isoName from RUB_wo_KOP to RUB. In that case it
 * also raises a zero or null minimumDenomination to one. If the corporation, its currency or the
 * isoName is missing or null, the script returns without saving.
 */
package resto.db.upgrade.script.v4_3;

import java.math.BigDecimal;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class CorrectCurrentCurrencyUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity corporation = dao.tryLoadSingleton("Corporation");
        if (corporation == null || corporation.isNull()) {
            return;
        }

        XMLValue currecny = corporation.tryGetProperty("currency");
        if (currecny == null || currecny.isNull()) {
            return;
        }

        XMLValue isoName = currecny.tryGetProperty("isoName");
        if (isoName == null || isoName.isNull()) {
            return;
        }

        XMLValue minimumDenomination = currecny.tryGetProperty("minimumDenomination");
        // A missing minimumDenomination is created as zero. A property that exists but holds null
        // is not replaced here and is treated as zero below.
        if (minimumDenomination == null) {
            minimumDenomination = currecny.createProperty("minimumDenomination");
            minimumDenomination.setBigDecimalValue(BigDecimal.ZERO);
        }

        // Example: RUB_wo_KOP with minimumDenomination 0 becomes RUB with 1, while with 0.5 only
        // the name changes. Other iso names are left as they are.
        if ("RUB_wo_KOP".equals(isoName.getStringValue())) {
            isoName.setStringValue("RUB");

            if (minimumDenomination.isNull()
                    || minimumDenomination.getBigDecimalValue().compareTo(BigDecimal.ZERO) == 0) {
                minimumDenomination.setBigDecimalValue(BigDecimal.ONE);
            }
        }

        // The corporation is saved whenever currency and isoName exist, even when the name did not
        // match. In that case a minimumDenomination that was created as zero above is stored too.
        dao.update(corporation);
    }
}
