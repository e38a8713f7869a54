/*
 * Represents a List written with its elements. Each value becomes a child expression in written
 * order, under a List type reference built from the written type arguments. Traversal visits the
 * elements only when visit returns true.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NewObject;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;

/**
 * new List&lt;T&gt;{a, b} or new T[]{a, b}.
 */
public class NewListLiteralExpression extends NewCollectionExpression {

    public NewListLiteralExpression(AstNode definingNode, Expr.NewExpr expr, NewObject.NewListLiteral creator) {
        super(definingNode, expr, "List", creator.types, creator.values);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            traverseChildren(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }
}
