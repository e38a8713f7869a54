/*
 * Lists the plain and compound assignment operators; name() gives the constant, such as
 * ADDITION_EQUALS, while toString gives its text, such as +=.
 */
package apex.jorje.data.ast;

/**
 * Its toString is the operator's source token.
 */
public enum AssignmentOp {
    EQUALS("="),
    ADDITION_EQUALS("+="),
    SUBTRACTION_EQUALS("-="),
    MULTIPLICATION_EQUALS("*="),
    DIVISION_EQUALS("/="),
    AND_EQUALS("&="),
    OR_EQUALS("|="),
    XOR_EQUALS("^="),
    LEFT_SHIFT_EQUALS("<<="),
    RIGHT_SHIFT_EQUALS(">>="),
    UNSIGNED_RIGHT_SHIFT_EQUALS(">>>=");

    private final String token;

    AssignmentOp(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return token;
    }
}
