package apex.jorje.lsp.impl.debug;

/**
 * Diagnostics switches for developers, read from system properties; all off by default.
 */
public final class DebugOptions {
    private static final String REPORT_INTERNAL_ERRORS = "apex-lsp.reportInternalErrors";
    private static final String REPORT_SEMANTIC_ERRORS = "apex-lsp.reportSemanticErrors";

    private DebugOptions() {
    }

    /**
     * Read on each call, so setting the property at runtime takes effect; true only for the value
     * "true", ignoring case.
     */
    public static boolean shouldReportInternalErrors() {
        return Boolean.getBoolean(REPORT_INTERNAL_ERRORS);
    }

    public static boolean shouldReportSemanticErrors() {
        return Boolean.getBoolean(REPORT_SEMANTIC_ERRORS);
    }
}
