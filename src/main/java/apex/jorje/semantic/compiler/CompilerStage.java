package apex.jorje.semantic.compiler;

/**
 * The stages of a compilation, in order; a compilation stops after the one it is asked for.
 */
public enum CompilerStage {
    /**
     * Source text to parse tree, with the parse errors.
     */
    PARSE,
    /**
     * Parse tree to semantic tree; every declared type gets its TypeInfo.
     */
    BUILD,
    /**
     * Type headers (modifiers, annotations, super types, interfaces), then members' types.
     */
    RESOLVE,
    /**
     * Binds the names in the code and checks it.
     */
    VALIDATE,
    /**
     * Runs the input's visitor over each validated unit.
     */
    ADDITIONAL_VALIDATE
}
