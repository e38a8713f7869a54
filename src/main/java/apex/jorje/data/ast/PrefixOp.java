/*
 * Unary operators written before an operand.
 */
package apex.jorje.data.ast;

/**
 * Its toString is the operator's source token.
 */
public enum PrefixOp {
    POSITIVE("+"),
    NEGATIVE("-"),
    NOT("!"),
    BITWISE_COMPLEMENT("~"),
    INC("++"),
    DEC("--");

    private final String token;

    PrefixOp(String token) {
        this.token = token;
    }

    /**
     * True only for ++ and --, the two forms that PostfixOp also has.
     */
    public boolean isIncOrDec() {
        return this == INC || this == DEC;
    }

    @Override
    public String toString() {
        return token;
    }
}
