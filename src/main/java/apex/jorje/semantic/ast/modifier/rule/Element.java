package apex.jorje.semantic.ast.modifier.rule;

/**
 * The kinds of declaration an annotation can be written on.
 */
public enum Element {
    /**
     * The kind of declaration, passed to rules through AnnotationContext.getElement().
     */
    CLASS,
    INTERFACE,
    ENUM,
    TRIGGER,
    CONSTRUCTOR,
    METHOD,
    PROPERTY,
    FIELD,
    PARAMETER,
    LOCAL
}
