/*
 * Ensures the cafe session setup inside the CafeSetup singleton holds canDeleteOrdersOutOfSession,
 * setting it to NOT_ALLOWED when the property is absent or null. The setup is looked up under
 * cafeSessionSetup and, failing that, under closeCafeSessionSetup, which is then renamed to
 * cafeSessionSetup.
 */
package resto.db.upgrade.script.v5_5;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Добавляет в настройки смен новые свойства:
 * - отвечающее за возможность удалять документы вне текущей смены.
 */
public class AddCanDeleteOrdersOutOfSessionSetupUpgrade extends UpgradeScript {
  private static final String CAFE_SETUP_CLASS_NAME                   = "CafeSetup";
  private static final String CAFE_SESSION_SETUP_TAG_NAME             = "cafeSessionSetup";
  private static final String CLOSE_CAFE_SESSION_SETUP_TAG_NAME       = "closeCafeSessionSetup";
  private static final String CAN_DELETE_ORDERS_OUT_OF_SESSION_TAG_NAME = "canDeleteOrdersOutOfSession";
  private static final String NOT_ALLOWED_TAG_VALUE                   = "NOT_ALLOWED";

  @Override
  public void runUpgradeScript() throws Exception {

    final XMLEntityDao dao = getXmlDao();
    // loadSingleton is used rather than tryLoadSingleton, so CafeSetup must exist.
    final XMLEntity cafeSetup = dao.loadSingleton(CAFE_SETUP_CLASS_NAME);

    XMLValue cafeSessionSetup = cafeSetup.tryGetProperty(CAFE_SESSION_SETUP_TAG_NAME);
    if (cafeSessionSetup == null) {
      cafeSessionSetup = cafeSetup.tryGetProperty(CLOSE_CAFE_SESSION_SETUP_TAG_NAME);
      if (cafeSessionSetup != null) {
        // The older tag is renamed in memory; it is saved only by the update below.
        cafeSessionSetup.rename(CAFE_SESSION_SETUP_TAG_NAME);
      }
    }

    // A setup that is missing or null-valued gets no new property.
    if (cafeSessionSetup == null || cafeSessionSetup.isNull()) {
      return;
    }

    // An existing non-null value, such as one already set to another value, is kept.
    if (!cafeSessionSetup.hasProperty(CAN_DELETE_ORDERS_OUT_OF_SESSION_TAG_NAME) ||
      cafeSessionSetup.getProperty(CAN_DELETE_ORDERS_OUT_OF_SESSION_TAG_NAME).isNull()) {
      cafeSessionSetup.tryCreateProperty(CAN_DELETE_ORDERS_OUT_OF_SESSION_TAG_NAME)
        .setStringValue(NOT_ALLOWED_TAG_VALUE);

      // The whole CafeSetup entity is saved, including any rename made above.
      dao.update(cafeSetup);
    }
  }
}
