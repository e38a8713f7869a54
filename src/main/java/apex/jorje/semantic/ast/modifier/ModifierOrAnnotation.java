package apex.jorje.semantic.ast.modifier;

import apex.jorje.semantic.symbol.type.ModifierOrAnnotationTypeInfo;

/**
 * A modifier keyword or an annotation as written on a declaration.
 */
public interface ModifierOrAnnotation {
    /**
     * Null for an annotation of unknown name.
     */
    ModifierOrAnnotationTypeInfo getType();
}
