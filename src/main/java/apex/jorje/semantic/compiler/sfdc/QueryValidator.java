package apex.jorje.semantic.compiler.sfdc;

/**
 * Validates SOQL and SOSL against the organisation's schema; opaque to this compiler.
 */
public interface QueryValidator {
}
