package apex.jorje.semantic.bcl;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The DML statements an SObject type may allow.
 */
public enum DmlOperation {
    INSERT,
    UPDATE,
    UPSERT,
    DELETE,
    UNDELETE,
    MERGE;

    /**
     * A read-only view, so code that shares it cannot change the set.
     */
    public static final Set<DmlOperation> ALL = Collections.unmodifiableSet(EnumSet.allOf(DmlOperation.class));
}
