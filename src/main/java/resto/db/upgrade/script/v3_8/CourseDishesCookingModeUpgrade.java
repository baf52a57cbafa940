/*
 * Replaces the boolean CafeSetup setting startCookingLowPriorityCourseDishesByServeCheque with a
 * string courseDishesCookingMode. True becomes BY_SERVE_CHEQUE and false becomes
 * START_COOKING_AFTER_DELAY. The old property is then deleted and the setup is saved.
 */
package resto.db.upgrade.script.v3_8;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CourseDishesCookingModeUpgrade extends UpgradeScript {

    private static final String BY_SERVE_CHEQUE = "BY_SERVE_CHEQUE";
    private static final String START_COOKING_AFTER_DELAY = "START_COOKING_AFTER_DELAY";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> cafeSetups = dao.loadAll("CafeSetup");

        for (XMLEntity cafeSetup : cafeSetups) {
            // A setup is skipped if it lacks the old property or already has the new one. So a
            // setup holding both keeps both untouched.
            if (cafeSetup.hasProperty("startCookingLowPriorityCourseDishesByServeCheque")
                    && !cafeSetup.hasProperty("courseDishesCookingMode")) {

                boolean startCookingLowPriorityCourseDishesByServeCheque =
                        cafeSetup.getProperty("startCookingLowPriorityCourseDishesByServeCheque").getBooleanValue();

                if (startCookingLowPriorityCourseDishesByServeCheque) {
                    cafeSetup.createProperty("courseDishesCookingMode").setStringValue(BY_SERVE_CHEQUE);
                } else {
                    cafeSetup.createProperty("courseDishesCookingMode").setStringValue(START_COOKING_AFTER_DELAY);
                }

                // The property is deleted only after its value was read, and after deletion a
                // rerun finds no old property and leaves the setup alone.
                cafeSetup.deleteProperty("startCookingLowPriorityCourseDishesByServeCheque");

                dao.update(cafeSetup);
            }
        }
    }
}
