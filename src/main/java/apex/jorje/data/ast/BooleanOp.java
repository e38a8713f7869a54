/*
 * Comparison and logical operators; distinct constants for ==, ===, != and the alternate <> keep
 * each spelling apart, so each one prints back as written.
 */
package apex.jorje.data.ast;

/**
 * Its toString is the operator's source token.
 */
public enum BooleanOp {
    DOUBLE_EQUAL("=="),
    TRIPLE_EQUAL("==="),
    NOT_EQUAL("!="),
    ALT_NOT_EQUAL("<>"),
    NOT_TRIPLE_EQUAL("!=="),
    LESS_THAN("<"),
    GREATER_THAN(">"),
    LESS_THAN_EQUAL("<="),
    GREATER_THAN_EQUAL(">="),
    AND("&&"),
    OR("||");

    private final String token;

    BooleanOp(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return token;
    }
}
