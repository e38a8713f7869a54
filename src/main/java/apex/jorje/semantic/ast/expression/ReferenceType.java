package apex.jorje.semantic.ast.expression;

/**
 * How a reference uses what it names: read, written, called, or none of these.
 */
public enum ReferenceType {
    LOAD,
    STORE,
    METHOD,
    /**
     * For a reference that neither reads, writes nor calls what it names.
     */
    NONE
}
