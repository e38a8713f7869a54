/*
 * Names the family each type reports through getBasicType; a builder that sets none gives
 * APEX_OBJECT.
 */
package apex.jorje.semantic.symbol.type;

/**
 * The family a type belongs to.
 */
public enum BasicType {
    ANNOTATION,
    APEX_OBJECT,
    BLOB,
    BOOLEAN,
    CURRENCY,
    DATE,
    DATE_TIME,
    DECIMAL,
    DOUBLE,
    FLOW_INTERVIEW,
    ID,
    INTEGER,
    JAVA,
    LIST,
    LIST_ITERATOR,
    LONG,
    MAP,
    MODIFIER,
    NULL,
    OBJECT,
    SET,
    SOBJECT,
    STRING,
    TIME,
    VF_COMPONENT,
    VOID
}
