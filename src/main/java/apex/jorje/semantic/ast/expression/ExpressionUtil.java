package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.statement.FieldDeclaration;
import apex.jorje.semantic.ast.statement.ForEachStatement;
import apex.jorje.semantic.ast.statement.VariableDeclaration;

public final class ExpressionUtil {

    private ExpressionUtil() {
    }

    /**
     * True for the name of a declaration or loop variable, which is stored its initial value.
     */
    public static boolean isInitialStore(AstNode definingNode) {
        // For example, x in "Integer x = 1;" or the loop variable of a for-each.
        return definingNode instanceof VariableDeclaration || definingNode instanceof FieldDeclaration
                || definingNode instanceof ForEachStatement;
    }

    public static boolean isSoqlOrSosl(Expression expression) {
        return expression instanceof SoqlExpression || expression instanceof SoslExpression;
    }

    public static boolean isSoqlExpression(Expression expression) {
        return expression instanceof SoqlExpression;
    }

    /**
     * Whether a value reached through this expression can be assigned to; true for none (NOOP).
     */
    public static boolean isAssignableExpression(Expression expression) {
        // Only literals are rejected, so a call result or a field reached through a variable both
        // count as assignable.
        return !(expression instanceof LiteralExpression);
    }
}
