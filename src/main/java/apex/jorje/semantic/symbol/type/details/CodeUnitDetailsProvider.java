/*
 * Reports whether a type's details come from the user's own source; absent details count as not
 * user-sourced.
 */
package apex.jorje.semantic.symbol.type.details;

import apex.jorje.semantic.symbol.type.CodeUnitDetails;

public final class CodeUnitDetailsProvider {

    private CodeUnitDetailsProvider() {
    }

    public static boolean isUserSourced(CodeUnitDetails details) {
        return details != null && details.isUserSourced();
    }
}
