/*
 * Wraps a parenthesized expression in one child node, and validation gives the parentheses the
 * same type as the inner expression. Traversal visits the child only when visit returns true, but
 * always calls visitEnd.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import com.google.common.collect.ImmutableList;

/**
 * An expression in parentheses.
 */
public class NestedExpression extends Expression {
    private final Location loc;
    private final Expression expression;

    public NestedExpression(AstNode definingNode, Expr.NestedExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.expression = AstNodes.get().create(this, expr.expr);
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
        // If the inner expression is invalid, no type is set, so the wrapper stays untyped too.
        if (!validateChildren(symbols, scope, ImmutableList.of(expression))) {
            setType(expression.getType());
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public Expression getExpression() {
        return expression;
    }
}
