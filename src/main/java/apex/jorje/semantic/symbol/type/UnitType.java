package apex.jorje.semantic.symbol.type;

/**
 * The kind of declaration a type comes from. The index stores name().
 */
public enum UnitType {
    /**
     * The index stores the constant's name. Renaming a constant breaks reading stored values;
     * reordering does not.
     */
    CLASS,
    INTERFACE,
    ENUM,
    TRIGGER
}
