/*
 * Null-tolerant string checks and ready-made joining collectors, all static; the private
 * constructor keeps the class from being instantiated.
 */
package apex.common.base;

import java.util.Locale;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * String helpers and joining collectors.
 */
public final class MoreStrings {

    public static final Collector<CharSequence, ?, String> ON_COMMA = Collectors.joining(",");
    /**
     * Joins with ", " inside parentheses, so ["a", "b"] gives "(a, b)" and an empty stream gives
     * "()".
     */
    public static final Collector<CharSequence, ?, String> ON_COMMA_AND_SPACE_ENCLOSING_PARENTHESES =
            Collectors.joining(", ", "(", ")");
    public static final Collector<CharSequence, ?, String> ON_COMMA_AND_SPACE_ENCLOSING_CURLY_BRACES =
            Collectors.joining(", ", "{", "}");

    private MoreStrings() {
    }

    /**
     * Null-safe: two nulls are equal, one null is not.
     */
    public static boolean equalsIgnoreCase(String left, String right) {
        return left == null ? right == null : left.equalsIgnoreCase(right);
    }

    public static boolean isLowerCase(String value) {
        // Locale.ROOT keeps the result the same under any default locale; a string with no
        // letters, such as "42", counts as lower case, and null gives false.
        return value != null && value.equals(value.toLowerCase(Locale.ROOT));
    }

    /**
     * Null-safe: a null value or prefix gives false.
     */
    public static boolean startsWith(String value, String prefix) {
        return value != null && prefix != null && value.startsWith(prefix);
    }
}
