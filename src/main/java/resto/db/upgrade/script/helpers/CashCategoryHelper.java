/*
 * Builds CashFlowCategory entities of type OPERATIONAL without storing them. Each id is a named
 * guid derived from the resource id, so the same resource always yields the same id. This lets a
 * child reference its parent by the parent's resource id alone.
 */
package resto.db.upgrade.script.helpers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.XMLEntity;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;

public class CashCategoryHelper {

    @NotNull
    public static XMLEntity createCashFlowCategory(@NotNull String code, @NotNull LocalizedMessages resId) {
        // Passes a null parent, so the category is top level.
        return createCashFlowCategory(code, resId, null);
    }

    @NotNull
    public static XMLEntity createCashFlowCategory(@NotNull String code, @NotNull LocalizedMessages resEnum, @Nullable String parentResId) {
        final XMLEntity entity = XMLEntity.newEntity("CashFlowCategory", Guid.named(resEnum.getResId()));
        entity.createProperty("code").setStringValue(code);
        entity.createProperty("name").setStringValue(LocalizationUtil.getMessage(resEnum));
        if (parentResId == null) {
            // The parent property is created and set to null rather than left out.
            entity.createProperty("parentCategory").makeNull();
        } else {
            // Computes the parent guid with the same Guid.named rule used for ids, so it matches a
            // category created from that resource id.
            entity.createProperty("parentCategory").setReferenceValue(Guid.named(parentResId), "CashFlowCategory");
        }
        entity.createProperty("type").setStringValue("OPERATIONAL");
        return entity;
    }
}
