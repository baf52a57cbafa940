/*
 * An immutable holder of two values, either of which may be null, with value-based equals and
 * hashCode so pairs can serve as map keys or set elements.
 */
package resto.utils;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An immutable pair of values; equal when both values are equal.
 */
public final class Pair<A, B> {

    @Nullable
    private final A first;
    @Nullable
    private final B second;

    public Pair(@Nullable A first, @Nullable B second) {
        this.first = first;
        this.second = second;
    }

    @NotNull
    public static <A, B> Pair<A, B> create(@Nullable A first, @Nullable B second) {
        return new Pair<>(first, second);
    }

    @Nullable
    public A getFirst() {
        return first;
    }

    /** The first value, which must not be null. */
    @NotNull
    public A getFirstStrict() {
        // Throws a NullPointerException with the message "first" when the first value is null,
        // instead of handing null on.
        return Objects.requireNonNull(first, "first");
    }

    @Nullable
    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof accepts a Pair of any type arguments, so pairs holding equal values are equal
        // whatever their declared generic types.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
