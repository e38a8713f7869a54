package apex.jorje.semantic.ast.expression;

/**
 * An expression that safe navigation can jump past.
 */
public interface ShortCircuitable {
    /**
     * The label that safe navigation jumps to when the receiver is null.
     */
    LazyLabel getShortCircuitLabel();
}
