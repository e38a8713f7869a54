package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.visitor.AnnotationContextVisitor;
import apex.jorje.services.Version;

/**
 * What an annotation property rule sees of the annotated declaration.
 */
public interface AnnotationContext {
    Version getVersion();

    Errors getErrors();

    SymbolResolver getSymbols();

    /**
     * May be null, as in an annotation parameter's context.
     */
    Element getElement();

    /**
     * Reports an error against the annotation.
     */
    void addError(String error);

    /**
     * Reports an error against the node validated, such as the annotation parameter.
     */
    void addNodeError(String error);

    /**
     * Subinterfaces override this so the visitor's overload for their own type is chosen.
     */
    default <T> T accept(AnnotationContextVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
