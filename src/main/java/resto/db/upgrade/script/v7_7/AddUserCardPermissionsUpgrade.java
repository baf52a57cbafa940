/*
 * Hands a list of user card and medical analysis access permissions to
 * addPermissionsByBasicPermission, with CAN_VIEW_EMPLOYEES as the basic permission.
 */
package resto.db.upgrade.script.v7_7;

import com.google.common.collect.Lists;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

public class AddUserCardPermissionsUpgrade extends PermissionUpgradeScript {

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        // The list holds eight CAN_ACCESS_USER_CARD_ entries, from MAIN through JUR_PERSON, plus
        // the separate CAN_ACCESS_MEDICAL_ANALYSIS, nine in all.
        addPermissionsByBasicPermission(entities, "CAN_VIEW_EMPLOYEES",
                Lists.newArrayList("CAN_ACCESS_USER_CARD_MAIN",
                        "CAN_ACCESS_USER_CARD_ADDITIONAL_INFORMATION",
                        "CAN_ACCESS_USER_CARD_PASSPORT",
                        "CAN_ACCESS_USER_CARD_PHOTO",
                        "CAN_ACCESS_USER_CARD_AVAILABILITY",
                        "CAN_ACCESS_USER_CARD_MEDICAL_ANALYSIS",
                        "CAN_ACCESS_USER_CARD_PRICE_CONTROL",
                        "CAN_ACCESS_USER_CARD_JUR_PERSON",
                        "CAN_ACCESS_MEDICAL_ANALYSIS"));

    }
}
