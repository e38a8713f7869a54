/*
 * Checks the identifier validator's rules for well-formedness, reserved names and length limits.
 * Each check goes through one helper that counts a result as valid when it carries no error.
 */
package apex.jorje.semantic.symbol.member;

import apex.jorje.semantic.symbol.member.IdentifierValidator.Type;

import com.google.common.base.Strings;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IdentifierValidatorTest {

    /**
     * Passes null as the validator's first argument and forwards the other four flags unchanged. A
     * name is valid exactly when the returned result has no error.
     */
    private static boolean isValid(String name, Type type, boolean isTopLevel, boolean supportsLongNames) {
        return !IdentifierValidator.get().validate(null, name, type, isTopLevel, supportsLongNames).hasError();
    }

    @Test
    void acceptsOnlyWellFormedNames() {
        assertTrue(isValid("Account_Helper2", Type.CLASS, true, false));
        assertFalse(isValid("Account__Helper", Type.CLASS, true, false), "double underscore");
        assertFalse(isValid("Helper_", Type.METHOD, false, false), "trailing underscore");
        assertFalse(isValid("2Helper", Type.VARIABLE, false, false), "leading digit");
        // A hyphen breaks the well-formedness rule. The error text quotes the rejected name and
        // then restates the whole rule.
        assertEquals("Invalid identifier: a-b. An identifier starts with a letter and holds only letters, digits and"
                + " single underscores, and does not end with an underscore",
                IdentifierValidator.get().validate(null, "a-b", Type.VARIABLE, false, false).getError());
    }

    @Test
    void rejectsKeywordsAndBuiltInTypeNamesForTypes() {
        // The keyword is rejected even though its case differs from the lower-case spelling.
        assertFalse(isValid("While", Type.VARIABLE, false, false));
        // A built-in type name is refused for a class but, as the next line shows, allowed for a
        // variable.
        assertFalse(isValid("string", Type.CLASS, true, false));
        assertTrue(isValid("string", Type.VARIABLE, false, false), "a built-in type name is a fine variable name");
    }

    @Test
    void limitsTopLevelTypeNamesUnlessLongNamesAreAllowed() {
        // 41 characters is too long for a top-level class unless long names are supported. It is
        // still fine for an inner type.
        String name41 = Strings.repeat("a", 41);
        assertFalse(isValid(name41, Type.CLASS, true, false));
        assertTrue(isValid(name41, Type.CLASS, true, true));
        assertTrue(isValid(name41, Type.CLASS, false, false), "inner types may be longer");
        // 256 characters is rejected even for a method that is not top-level and with long names
        // off.
        assertFalse(isValid(Strings.repeat("a", 256), Type.METHOD, false, false));
    }
}
