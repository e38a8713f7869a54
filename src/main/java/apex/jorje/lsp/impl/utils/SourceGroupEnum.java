package apex.jorje.lsp.impl.utils;

/**
 * Where a source file comes from; the indexer sorts each batch in this order.
 */
public enum SourceGroupEnum {
    /**
     * The declaration order is the sort order, so reordering these constants changes the indexing
     * order.
     */
    ANY,
    CUSTOM_SOBJECT,
    STANDARD_SOBJECT,
    STANDARD_APEX_OBJECT,
    CUSTOM_APEX_OBJECT;

    /**
     * Trusted sources are sobject and standard apex files.
     */
    public static boolean isGroupTrusted(SourceGroupEnum group) {
        return group == CUSTOM_SOBJECT || group == STANDARD_SOBJECT || group == STANDARD_APEX_OBJECT;
    }
}
