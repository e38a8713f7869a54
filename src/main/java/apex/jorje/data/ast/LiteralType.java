/*
 * Kinds of literal, with true, false and null each a kind of its own.
 */
package apex.jorje.data.ast;

public enum LiteralType {
    STRING,
    INTEGER,
    LONG,
    DOUBLE,
    DECIMAL,
    TRUE,
    FALSE,
    NULL
}
