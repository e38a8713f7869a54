package apex.jorje.semantic.ast.expression;

/**
 * What a name is looked up in: nothing written before it, a type (static members) or a value
 * (instance members).
 */
public enum IdentifierContext {
    /**
     * Constructor lookups use NONE, since nothing is written before them.
     */
    NONE,
    STATIC,
    OBJECT
}
