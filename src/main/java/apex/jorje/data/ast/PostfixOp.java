package apex.jorje.data.ast;

/**
 * Its toString is the operator's source token.
 */
public enum PostfixOp {
    /**
     * The same tokens as PrefixOp.INC and PrefixOp.DEC; the enum type tells which side of the
     * operand.
     */
    INC("++"),
    DEC("--");

    private final String token;

    PostfixOp(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return token;
    }
}
