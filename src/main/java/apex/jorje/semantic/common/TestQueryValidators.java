/*
 * Holds query validators that need no organisation; Noop adds nothing to QueryValidator's own
 * defaults.
 */
package apex.jorje.semantic.common;

import apex.jorje.semantic.compiler.sfdc.QueryValidator;

public final class TestQueryValidators {

    private TestQueryValidators() {
    }

    /**
     * Accepts every query.
     */
    public static class Noop implements QueryValidator {
    }
}
