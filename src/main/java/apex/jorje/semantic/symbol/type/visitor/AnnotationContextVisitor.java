/*
 * Visitor over the two annotation context kinds, with a Default base that routes both kinds to one
 * fallback.
 */
package apex.jorje.semantic.symbol.type.visitor;

import apex.jorje.semantic.ast.modifier.rule.AnnotationContext;
import apex.jorje.semantic.ast.modifier.rule.AnnotationParameterContext;

/**
 * Dispatches on the kind of context an annotation rule runs in.
 */
public interface AnnotationContextVisitor<T> {
    T visit(AnnotationContext context);

    T visit(AnnotationParameterContext context);

    /**
     * Subclasses implement only _default and override the visit they need. An
     * AnnotationParameterContext is passed to _default as an AnnotationContext, so it must be a
     * subtype of AnnotationContext for this to compile.
     */
    abstract class Default<T> implements AnnotationContextVisitor<T> {
        protected abstract T _default(AnnotationContext context);

        @Override
        public T visit(AnnotationContext context) {
            return _default(context);
        }

        @Override
        public T visit(AnnotationParameterContext context) {
            return _default(context);
        }
    }
}
