/*
 * Combines several values into one hash code through Arrays.hashCode; a null element hashes as 0.
 */
package apex.common.base;

import java.util.Arrays;

public final class ObjectHash {

    private ObjectHash() {
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
