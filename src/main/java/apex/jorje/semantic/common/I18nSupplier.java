package apex.jorje.semantic.common;

/**
 * Builds a translated message only when it is needed.
 */
@FunctionalInterface
public interface I18nSupplier {
    /**
     * Returns the message text each time it is called; an implementation may build the text again
     * on every call.
     */
    String get();
}
