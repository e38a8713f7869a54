/*
 * Visitor that tells a standard annotation type apart from a modifier type, returning a result for
 * each.
 */
package apex.jorje.semantic.symbol.type.visitor;

import apex.jorje.semantic.symbol.type.ModifierTypeInfo;
import apex.jorje.semantic.symbol.type.StandardAnnotationTypeInfo;

public interface ModifierOrAnnotationVisitor<T> {
    T visit(StandardAnnotationTypeInfo type);

    T visit(ModifierTypeInfo type);
}
