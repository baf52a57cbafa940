/*
 * Only on a chain or standalone RMS, sets applyBonusIfDiscountApplied to true on every
 * IikoNetSettings entity. It writes back only the entities whose property was missing or false. On
 * other server kinds the script does nothing.
 */
package resto.db.upgrade.script.v6_0;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class SetPlaziusApplyBonusIfDiscountAppliedToDefaultUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isChainOrStandaloneRMS()) {
            XMLEntityDao dao = getXmlDao();
            List<XMLEntity> plaziusSettings = dao.loadAll("IikoNetSettings");
            for (XMLEntity plaziusSetting : plaziusSettings) {
                // Включаем applyBonusIfDiscountApplied, создавая свойство при его отсутствии
                if (!plaziusSetting.hasProperty("applyBonusIfDiscountApplied")) {
                    plaziusSetting.createProperty("applyBonusIfDiscountApplied").setBooleanValue(true);
                    dao.update(plaziusSetting);
                } else  if (!plaziusSetting.getProperty("applyBonusIfDiscountApplied").getBooleanValue()) {
                    plaziusSetting.getProperty("applyBonusIfDiscountApplied").setBooleanValue(true);
                    dao.update(plaziusSetting);
                }
            }
        }
    }
}
