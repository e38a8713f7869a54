/*
 * Arithmetic, shift and bitwise operators only; comparisons and the logical && and || live in
 * BooleanOp, and valueOf expects a constant name such as LEFT_SHIFT, not a token.
 */
package apex.jorje.data.ast;

/**
 * Its toString is the operator's source token.
 */
public enum BinaryOp {
    ADDITION("+"),
    SUBTRACTION("-"),
    MULTIPLICATION("*"),
    DIVISION("/"),
    LEFT_SHIFT("<<"),
    RIGHT_SHIFT(">>"),
    UNSIGNED_RIGHT_SHIFT(">>>"),
    AND("&"),
    OR("|"),
    XOR("^");

    private final String token;

    BinaryOp(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return token;
    }
}
