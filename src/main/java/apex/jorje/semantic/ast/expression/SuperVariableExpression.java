/*
 * Models the super keyword as a leaf node with no children. Validation types it as the defining
 * type's super type, or marks it invalid when there is none.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

/**
 * super: the instance seen as its super type.
 */
public class SuperVariableExpression extends Expression {
    private final Location loc;

    public SuperVariableExpression(AstNode definingNode, Expr.SuperVariableExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // The result of visit is ignored because there are no children to skip; visitEnd still
        // always runs.
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        TypeInfo superType = getDefiningType().parents().superType();
        // A type with no super type gets the no.super.type error naming the defining type, and the
        // node keeps no type.
        if (superType == null) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("no.super.type", getDefiningType()));
            return;
        }
        setType(superType);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
