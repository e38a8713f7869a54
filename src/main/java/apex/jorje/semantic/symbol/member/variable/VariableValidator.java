package apex.jorje.semantic.symbol.member.variable;

/**
 * What checks a store into an SObject field; opaque to the field.
 */
public interface VariableValidator {
}
