/*
 * Models a this(...) call whose argument handling comes from ConstructorCallExpression; this class
 * visits the arguments in order and names the defining type itself as the target.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * this(...): a call of another constructor of the same type.
 */
public class ThisMethodCallExpression extends ConstructorCallExpression {

    public ThisMethodCallExpression(AstNode definingNode, Expr.ThisMethodCallExpr expr) {
        super(definingNode, expr.loc, expr.inputParameters);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            parameters.forEach(parameter -> parameter.traverse(visitor, scope));
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    TypeInfo getTarget() {
        return getDefiningType();
    }
}
