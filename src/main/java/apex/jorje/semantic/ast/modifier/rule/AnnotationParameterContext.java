package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.symbol.type.visitor.AnnotationContextVisitor;

/**
 * The context of an annotation written on a method parameter.
 */
public interface AnnotationParameterContext extends AnnotationContext {
    @Override
    default <T> T accept(AnnotationContextVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
