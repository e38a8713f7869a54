/*
 * Represents a Set written with its elements. Each value becomes a child expression in written
 * order, under a Set type reference built from the written type argument. Traversal visits the
 * elements only when visit returns true.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NewObject;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;

/**
 * new Set&lt;T&gt;{a, b}.
 */
public class NewSetLiteralExpression extends NewCollectionExpression {

    public NewSetLiteralExpression(AstNode definingNode, Expr.NewExpr expr, NewObject.NewSetLiteral creator) {
        super(definingNode, expr, "Set", creator.types, creator.values);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            traverseChildren(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }
}
