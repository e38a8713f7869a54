/*
 * Node for a statement made of one expression, which the constructor converts with this node as
 * parent. Traversal enters the expression only when visit returns true. Validation validates the
 * expression and then marks the statement invalid if the expression is.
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
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * An expression evaluated for its effect.
 */
public class ExpressionStatement extends Statement {
    private final Location loc;
    private final Expression expression;

    public ExpressionStatement(AstNode definingNode, Stmnt.ExpressionStmnt stmnt) {
        super(definingNode);
        this.loc = stmnt.loc;
        // setReturnable is not called, so isReturnable stays false for every expression statement.
        this.expression = AstNodes.get().create(this, stmnt.expr);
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
        // Passes the error upward so enclosing nodes see it through their own markInvalidIfAny.
        markInvalidIfAny(scope, expression);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
