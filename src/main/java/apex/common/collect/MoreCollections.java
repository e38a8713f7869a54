/*
 * Static collection check that treats null and an empty collection alike.
 */
package apex.common.collect;

import java.util.Collection;

public final class MoreCollections {

    private MoreCollections() {
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
