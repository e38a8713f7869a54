package apex.jorje.semantic.symbol.type;

import apex.jorje.services.I18nSupport;

public final class UnresolvedErrorCalculator {

    private UnresolvedErrorCalculator() {
    }

    /**
     * The error for a type that did not resolve.
     */
    public static String getErrors(TypeInfo type) {
        // The label is looked up by key, with the Apex name as written as its argument.
        return I18nSupport.getLabel("invalid.unresolved.type", type.getApexName());
    }
}
