/*
 * Sends a compilation exception to the overload for its runtime type, so a caller such as the
 * diagnostics publisher can map each error kind to a result of type T.
 */
package apex.jorje.lsp.impl.diagnostics;

import apex.jorje.lsp.impl.codeActions.quickFix.QuickFixException;
import apex.jorje.semantic.exception.DependentTypeException;
import apex.jorje.semantic.exception.SemanticException;
import apex.jorje.services.exception.CompilationException;
import apex.jorje.services.exception.InternalException;
import apex.jorje.services.exception.ParseException;

/**
 * One case per kind of compilation exception. The exceptions do not know this visitor, so
 * {@link #visit(CompilationException)} picks the case by type, the most specific first.
 */
interface CompilationExceptionVisitor<T> {
    T visit(InternalException exception);

    T visit(ParseException exception);

    T visit(SemanticException exception);

    T visit(DependentTypeException exception);

    T visit(QuickFixException exception);

    default T visit(CompilationException exception) {
        // A new exception kind needs its own overload and a branch here, placed above the branch
        // of any superclass it has.
        if (exception instanceof QuickFixException) {
            return visit((QuickFixException) exception);
        } else if (exception instanceof DependentTypeException) {
            return visit((DependentTypeException) exception);
        } else if (exception instanceof SemanticException) {
            return visit((SemanticException) exception);
        } else if (exception instanceof ParseException) {
            return visit((ParseException) exception);
        } else if (exception instanceof InternalException) {
            return visit((InternalException) exception);
        }
        // Any other subclass fails with an exception instead of being silently dropped.
        throw new IllegalArgumentException("Unknown compilation exception " + exception.getClass().getName());
    }
}
