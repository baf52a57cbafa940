/*
 * Grants CAN_CREATE_PRODUCT_CATEGORY to permission owners that already hold CAN_EDIT_NOMENCLATURE.
 * It does this through the base permission script's helper, applied to the collection passed to
 * updatePermissionOwners.
 */
package resto.db.upgrade.script.v8_4;

import com.google.common.collect.Lists;

import java.util.Collection;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.script.PermissionUpgradeScript;

/**
 *
 * Добавляет привилегию CAN_CREATE_PRODUCT_CATEGORY всем сотрудникам, имеющим CAN_EDIT_NOMENCLATURE
 *
 */
public class AddCanCreateProductCategoryPermissionUpgrade extends PermissionUpgradeScript {

    public AddCanCreateProductCategoryPermissionUpgrade() {
    }

    @Override
    protected void updatePermissionOwners(Collection<XMLEntity> entities) {
        // The first argument is the permission that must already be present; the list holds the
        // ones added alongside it.
        addPermissionsByBasicPermission(entities, "CAN_EDIT_NOMENCLATURE",
                Lists.newArrayList("CAN_CREATE_PRODUCT_CATEGORY"));
    }
}
