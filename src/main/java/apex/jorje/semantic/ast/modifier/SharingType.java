package apex.jorje.semantic.ast.modifier;

/**
 * The sharing rules a class runs with; INHERIT when it declares none.
 */
public enum SharingType {
    WITH_SHARING,
    WITHOUT_SHARING,
    INHERITED_SHARING,
    /**
     * INHERITED_SHARING is written on the type; INHERIT means no sharing modifier is written.
     */
    INHERIT
}
