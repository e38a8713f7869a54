package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.ModifierOrAnnotationVisitor;

/**
 * The type of a modifier keyword or of an annotation.
 */
public interface ModifierOrAnnotationTypeInfo extends TypeInfo {
    <T> T accept(ModifierOrAnnotationVisitor<T> visitor);
}
