package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.symbol.type.visitor.AnnotationContextVisitor;

/**
 * The context the rules of a written annotation parameter run in.
 */
public interface AnnotationParameterContext extends AnnotationContext {
    /**
     * Needed so that visit(this) picks the AnnotationParameterContext overload, not the
     * AnnotationContext one.
     */
    @Override
    default <T> T accept(AnnotationContextVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
