/*
 * Holds one item of a menu change document in a form that lets equal items be merged. Equals
 * ignores the id and the departments, compares prices by value, and compares every other field
 * exactly; hashCode uses only fields that equals compares exactly. The department set is the only
 * mutable part, so a caller that finds an equal item can add this item's departments to it through
 * getDepartments.
 */
package resto.db.upgrade.helpers;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.DecimalUtils;

/**
 * An item of a menu change document as the merge of its items sees it: two items are equal when
 * they differ only in id and departments, so merging equal items joins their departments.
 */
public class TreeMenuChangeDocumentItemMerged<ID, DEPARTMENT, PRODUCT, SIZE, COOKING_PLACE, CONTAINER> {
    /**
     * Not part of equals or hashCode, so two items with different ids can still be equal.
     */
    private final ID id;
    /**
     * Mutable, insertion-ordered and free of duplicates. Like id, it stays out of equals and
     * hashCode, so an item's hash does not change while merges add to the set.
     */
    @NotNull
    private final Set<DEPARTMENT> departments;
    private final PRODUCT product;
    private final SIZE productSize;
    private final boolean including;
    private final BigDecimal newPrice;
    @Nullable
    private final BigDecimal oldPrice;
    private final boolean deleted;
    private final COOKING_PLACE cookingPlaceType;
    private final boolean dishOfDay;
    private final boolean flyerProgram;
    /**
     * Keys are of unknown type. Equals requires both items to have the same key set and then
     * compares each price by value.
     */
    private final Map<?, BigDecimal> pricesForCategories;
    private final Map<?, Boolean> includeForCategories;
    private final CONTAINER containerId;

    public TreeMenuChangeDocumentItemMerged(ID id, @NotNull Collection<DEPARTMENT> departments, PRODUCT product,
                                            SIZE productSize, boolean including, BigDecimal newPrice,
                                            @Nullable BigDecimal oldPrice, boolean deleted,
                                            COOKING_PLACE cookingPlaceType, boolean dishOfDay, boolean flyerProgram,
                                            Map<?, BigDecimal> pricesForCategories,
                                            Map<?, Boolean> includeForCategories, CONTAINER containerId) {
        this.id = id;
        // Copies the given collection, so later merges never write into the caller's collection.
        // Duplicates collapse, e.g. [D1, D1, D2] becomes {D1, D2}.
        this.departments = new LinkedHashSet<>(departments);
        this.product = product;
        this.productSize = productSize;
        this.including = including;
        this.newPrice = newPrice;
        this.oldPrice = oldPrice;
        this.deleted = deleted;
        this.cookingPlaceType = cookingPlaceType;
        this.dishOfDay = dishOfDay;
        this.flyerProgram = flyerProgram;
        this.pricesForCategories = pricesForCategories;
        this.includeForCategories = includeForCategories;
        this.containerId = containerId;
    }

    public ID getId() {
        return id;
    }

    /** The live set: merging adds the departments of an equal item to it. */
    @NotNull
    public Set<DEPARTMENT> getDepartments() {
        return departments;
    }

    public PRODUCT getProduct() {
        return product;
    }

    public SIZE getProductSize() {
        return productSize;
    }

    public boolean isIncluding() {
        return including;
    }

    public BigDecimal getNewPrice() {
        return newPrice;
    }

    public COOKING_PLACE getCookingPlaceType() {
        return cookingPlaceType;
    }

    public boolean isDishOfDay() {
        return dishOfDay;
    }

    public boolean isFlyerProgram() {
        return flyerProgram;
    }

    public CONTAINER getContainerId() {
        return containerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance is never equal to a plain
        // instance of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TreeMenuChangeDocumentItemMerged<?, ?, ?, ?, ?, ?> that = (TreeMenuChangeDocumentItemMerged<?, ?, ?, ?, ?, ?>) o;
        // Prices compare by value, so 10 and 10.00 are one price.
        return including == that.including && deleted == that.deleted && dishOfDay == that.dishOfDay
                && flyerProgram == that.flyerProgram
                && Objects.equals(product, that.product) && Objects.equals(productSize, that.productSize)
                && DecimalUtils.areEqual(newPrice, that.newPrice) && DecimalUtils.areEqual(oldPrice, that.oldPrice)
                && Objects.equals(cookingPlaceType, that.cookingPlaceType)
                && Objects.equals(containerId, that.containerId)
                && Objects.equals(includeForCategories, that.includeForCategories)
                && Objects.equals(pricesForCategories == null ? null : pricesForCategories.keySet(),
                        that.pricesForCategories == null ? null : that.pricesForCategories.keySet())
                && (pricesForCategories == null || pricesForCategories.entrySet().stream()
                        .allMatch(e -> DecimalUtils.areEqual(e.getValue(), that.pricesForCategories.get(e.getKey()))));
    }

    @Override
    public int hashCode() {
        // Leaves out the prices and both category maps. Equals compares prices by value, but
        // BigDecimal hashes depend on scale, so 10 and 10.00 would hash differently though equal.
        // Every field hashed here is compared exactly in equals, so equal items always share a
        // hash.
        return Objects.hash(product, productSize, including, deleted, cookingPlaceType, dishOfDay, flyerProgram, containerId);
    }
}
