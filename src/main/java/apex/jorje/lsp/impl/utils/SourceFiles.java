package apex.jorje.lsp.impl.utils;

/**
 * Kinds of source file, told by their names.
 */
public final class SourceFiles {
    private static final String ANONYMOUS_APEX_EXTENSION = ".apex";

    private SourceFiles() {
    }

    public static boolean isAnonApex(String uri) {
        // Lower-casing lets ".APEX" and ".Apex" match too.
        return uri.toLowerCase().endsWith(ANONYMOUS_APEX_EXTENSION);
    }
}
