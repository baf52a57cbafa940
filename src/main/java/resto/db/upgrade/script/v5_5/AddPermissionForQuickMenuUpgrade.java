package resto.db.upgrade.script.v5_5;

import java.util.Collection;
import java.util.Collections;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 * Даёт доступ к разделу быстрого меню по правам на доступ к меню заказов
 */
public class AddPermissionForQuickMenuUpgrade extends PermissionUpgradeScript {

  /**
   * Every owner of CAN_ACCESS_MENU_ORDERS also receives CAN_VIEW_QUICK_MENU.
   */
  @Override
  protected void updatePermissionOwners(Collection<XMLEntity> entities) {
    addPermissionsByBasicPermission(entities,
      "CAN_ACCESS_MENU_ORDERS",
      Collections.singleton("CAN_VIEW_QUICK_MENU"));
  }
}
