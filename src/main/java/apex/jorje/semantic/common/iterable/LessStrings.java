/*
 * Adds each element's text to a caller-supplied StringJoiner in iteration order and returns the
 * joined result.
 */
package apex.jorje.semantic.common.iterable;

import java.util.StringJoiner;
import java.util.function.Function;

/**
 * Joins the elements of an iterable into a joiner.
 */
public final class LessStrings {

    private LessStrings() {
    }

    /**
     * Uses String.valueOf, so a null element is added as the text null.
     */
    public static String toString(Iterable<?> values, StringJoiner joiner) {
        return toString(values, String::valueOf, joiner);
    }

    public static <T> String toString(Iterable<? extends T> values, Function<? super T, String> toString,
            StringJoiner joiner) {
        // The joiner is changed in place, so anything added to it earlier stays, along with its
        // delimiter, prefix and suffix.
        values.forEach(value -> joiner.add(toString.apply(value)));
        return joiner.toString();
    }
}
