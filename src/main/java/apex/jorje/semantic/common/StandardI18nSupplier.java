package apex.jorje.semantic.common;

import apex.jorje.services.I18nSupport;

public final class StandardI18nSupplier {

    private StandardI18nSupplier() {
    }

    /**
     * The label of key formatted with arguments, looked up when the supplier is called.
     */
    public static I18nSupplier create(String key, Object... arguments) {
        // The label is looked up on every get, not when the supplier is created.
        return () -> I18nSupport.getLabel(key, arguments);
    }
}
