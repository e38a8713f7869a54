/*
 * Node for a list element that is assigned to, which AssignmentExpression accepts as a target
 * alongside variables. Everything but traverse is inherited, and traverse visits the list and then
 * the index only when visit returns true.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;

/**
 * list[index] assigned to.
 */
public class ArrayStoreExpression extends ArrayAccessExpression {

    public ArrayStoreExpression(AstNode definingNode, Expr.ArrayExpr expr) {
        super(definingNode, expr);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            traverseChildren(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }
}
