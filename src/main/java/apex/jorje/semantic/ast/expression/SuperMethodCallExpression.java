/*
 * Models a super(...) call whose argument handling comes from ConstructorCallExpression; this
 * class only visits the arguments in order and names the super type of the defining type as the
 * target.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * super(...): a call of a constructor of the super type.
 */
public class SuperMethodCallExpression extends ConstructorCallExpression {

    public SuperMethodCallExpression(AstNode definingNode, Expr.SuperMethodCallExpr expr) {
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
        // Read from the defining type's parents on each call, so it reflects them as they stand
        // when asked.
        return getDefiningType().parents().superType();
    }
}
