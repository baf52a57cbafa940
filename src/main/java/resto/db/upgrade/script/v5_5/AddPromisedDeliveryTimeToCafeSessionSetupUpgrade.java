/*
 * Ensures the cafe session setup inside the CafeSetup singleton holds promisedDeliveryTimeSetup,
 * setting it to DONT_CHECK when absent or null. The setup is looked up under cafeSessionSetup and,
 * failing that, under closeCafeSessionSetup, which is renamed to cafeSessionSetup.
 */
package resto.db.upgrade.script.v5_5;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddPromisedDeliveryTimeToCafeSessionSetupUpgrade extends UpgradeScript {

  private static final String CAFE_SETUP_CLASS_NAME                   = "CafeSetup";
  private static final String CAFE_SESSION_SETUP_TAG_NAME             = "cafeSessionSetup";
  private static final String CLOSE_CAFE_SESSION_SETUP_TAG_NAME       = "closeCafeSessionSetup";
  private static final String PROMISED_DELIVERY_TIME_TAG_NAME         = "promisedDeliveryTimeSetup";
  private static final String DONT_CHECK_TAG_VALUE                    = "DONT_CHECK";

  @Override
  public void runUpgradeScript() throws Exception {

    final XMLEntityDao dao = getXmlDao();
    // loadSingleton is used rather than tryLoadSingleton, so CafeSetup must exist.
    final XMLEntity cafeSetup = dao.loadSingleton(CAFE_SETUP_CLASS_NAME);

    XMLValue cafeSessionSetup = cafeSetup.tryGetProperty(CAFE_SESSION_SETUP_TAG_NAME);
    if (cafeSessionSetup == null) {
      cafeSessionSetup = cafeSetup.tryGetProperty(CLOSE_CAFE_SESSION_SETUP_TAG_NAME);
      if (cafeSessionSetup != null) {
        // The rename is in memory and is saved only by the update below.
        cafeSessionSetup.rename(CAFE_SESSION_SETUP_TAG_NAME);
      }
    }

    // A setup that is missing or null-valued gets no new property.
    if (cafeSessionSetup == null || cafeSessionSetup.isNull()) {
      return;
    }

    // An existing non-null value is kept as it is.
    if (!cafeSessionSetup.hasProperty(PROMISED_DELIVERY_TIME_TAG_NAME) ||
      cafeSessionSetup.getProperty(PROMISED_DELIVERY_TIME_TAG_NAME).isNull()) {
      cafeSessionSetup.tryCreateProperty(PROMISED_DELIVERY_TIME_TAG_NAME)
        .setStringValue(DONT_CHECK_TAG_VALUE);

      // The whole CafeSetup entity is saved, including any rename made above.
      dao.update(cafeSetup);
    }
  }

}
