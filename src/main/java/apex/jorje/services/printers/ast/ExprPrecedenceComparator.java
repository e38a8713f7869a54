/*
 * Maps each expression to a precedence score with a match block over its kind, and any kind not
 * listed scores as primary. Callers compare the scores themselves: a + b (11) under a
 * multiplication (12) has the lower score and so binds looser.
 */
package apex.jorje.services.printers.ast;

import apex.jorje.data.ast.Expr;

/**
 * Scores expressions by operator precedence: a higher score binds tighter. Operands are primary
 * expressions (names, calls, literals, "new", parenthesized expressions) with the highest score.
 */
public final class ExprPrecedenceComparator {

    public static final ExprPrecedenceComparator INSTANCE = new ExprPrecedenceComparator();

    /**
     * Scores run from 1 to 15. Levels without a named constant appear as literal numbers in the
     * cases below.
     */
    private static final int ASSIGNMENT = 1;
    private static final int TERNARY = 2;
    private static final int RELATIONAL = 9;
    private static final int UNARY = 13;
    private static final int POSTFIX = 14;
    private static final int PRIMARY = 15;

    private static final Expr.MatchBlock<Integer> SCORE = new Expr.MatchBlockWithDefault<Integer>() {

        @Override
        public Integer _case(Expr.AssignmentExpr x) {
            return ASSIGNMENT;
        }

        @Override
        public Integer _case(Expr.TernaryExpr x) {
            return TERNARY;
        }

        @Override
        public Integer _case(Expr.BooleanExpr x) {
            // Boolean OR scores 3 and AND scores 4, so in a || b && c the AND binds tighter. The
            // four ordering comparisons score 9, and every other boolean op scores 8.
            return switch (x.op) {
                case OR -> 3;
                case AND -> 4;
                case LESS_THAN, GREATER_THAN, LESS_THAN_EQUAL, GREATER_THAN_EQUAL -> RELATIONAL;
                default -> 8;
            };
        }

        @Override
        public Integer _case(Expr.BinaryExpr x) {
            // Bitwise OR (5), XOR (6) and AND (7) fall between logical AND (4) and the boolean
            // default (8). Shifts (10) bind looser than addition (11), which binds looser than
            // multiplication (12). The switch has no default, so a new op fails to compile here
            // until it is given a score.
            return switch (x.op) {
                case OR -> 5;
                case XOR -> 6;
                case AND -> 7;
                case LEFT_SHIFT, RIGHT_SHIFT, UNSIGNED_RIGHT_SHIFT -> 10;
                case ADDITION, SUBTRACTION -> 11;
                case MULTIPLICATION, DIVISION -> 12;
            };
        }

        @Override
        public Integer _case(Expr.InstanceOf x) {
            // instanceof shares the relational score 9 with <, >, <= and >=.
            return RELATIONAL;
        }

        @Override
        public Integer _case(Expr.PrefixExpr x) {
            return UNARY;
        }

        @Override
        public Integer _case(Expr.CastExpr x) {
            return UNARY;
        }

        @Override
        public Integer _case(Expr.PostfixExpr x) {
            // Postfix scores 14 against prefix's 13, so in -x++ the increment binds first.
            return POSTFIX;
        }

        @Override
        protected Integer _default(Expr x) {
            return PRIMARY;
        }
    };

    private ExprPrecedenceComparator() {
    }

    /**
     * Never null.
     */
    public Integer score(Expr expr) {
        // Dispatches to the case for expr's kind; a null expr throws NullPointerException.
        return expr.match(SCORE);
    }
}
