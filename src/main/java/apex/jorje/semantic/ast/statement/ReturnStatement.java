/*
 * Node for a return statement with an optional value. It is always returnable, and that flag is
 * what makes enclosing blocks and branches returnable. Validation checks the value, then compares
 * whether a value is present with whether the enclosing method returns non-void, and reports any
 * mismatch on this statement.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.method.MethodUtil;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.services.I18nSupport;

/**
 * return, with a value exactly when the method returns one.
 */
public class ReturnStatement extends Statement {
    private final Location loc;
    private final Expression expression;

    public ReturnStatement(AstNode definingNode, Stmnt.ReturnStmnt stmnt) {
        super(definingNode);
        this.loc = stmnt.loc;
        // A bare return stores NOOP, which getExpression returns and validate tests by identity.
        this.expression = stmnt.expr.map(expr -> AstNodes.get().create(this, expr)).orElse(Expression.NOOP);
        // Called with no arguments: allMatch over no statements is true, so the flag is set.
        setReturnable();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            expression.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        expression.validate(symbols, scope);
        markInvalidIfAny(scope, expression);
        // Skipped outside a method. The error fires when presence and need disagree. NOOP in a
        // non-void method gives true == true, so missing.return.value is reported. A value in a
        // void method gives false == false, so unexpected.return.value is reported.
        if (!scope.isOutsideMethod() && (expression == Expression.NOOP) == MethodUtil.returnsNonVoid(scope.getMethod())) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel(expression == Expression.NOOP
                    ? "missing.return.value" : "unexpected.return.value", scope.getMethod().getReturnType()));
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /**
     * The returned value; NOOP for a bare return.
     */
    public Expression getExpression() {
        return expression;
    }
}
