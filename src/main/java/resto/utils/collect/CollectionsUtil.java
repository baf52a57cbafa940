package resto.utils.collect;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Collection comparisons with a comparator in place of {@link Object#equals}.
 */
public final class CollectionsUtil {

    private CollectionsUtil() {
    }

    /** True when the lists have the same size and the comparator gives 0 for each pair of elements at one index. */
    public static <T> boolean equals(@NotNull List<? extends T> a, @NotNull List<? extends T> b,
                                     @NotNull Comparator<? super T> comparator) {
        // Sizes are compared first, so the loop may call ib.next() whenever ia has a next element.
        if (a.size() != b.size()) {
            return false;
        }
        Iterator<? extends T> ia = a.iterator();
        // Iterators rather than get(i), so linked lists are walked once.
        Iterator<? extends T> ib = b.iterator();
        while (ia.hasNext()) {
            if (comparator.compare(ia.next(), ib.next()) != 0) {
                return false;
            }
        }
        return true;
    }

    /** True when each element of {@code elements} has an element of {@code container} the comparator finds equal. */
    public static <T> boolean containsAll(@NotNull Collection<? extends T> container, @NotNull Collection<? extends T> elements,
                                          @NotNull Comparator<? super T> comparator) {
        // Counts are not compared: [a] contains all of [a, a]. Empty elements give true. Each
        // element scans the whole container, so time grows with the product of the sizes.
        return elements.stream().allMatch(e -> container.stream().anyMatch(c -> comparator.compare(c, e) == 0));
    }
}
