/*
 * Models the this keyword as a leaf node with no children; validation always types it as the
 * defining type and never reports an error.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * this: the instance of the defining type.
 */
public class ThisVariableExpression extends Expression {
    private final Location loc;

    public ThisVariableExpression(AstNode definingNode, Expr.ThisVariableExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // visit's result is ignored since there is nothing below to skip; visitEnd always follows.
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        setType(getDefiningType());
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
