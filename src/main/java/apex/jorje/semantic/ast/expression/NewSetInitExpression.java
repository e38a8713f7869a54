/*
 * Represents creating a Set with optional initial contents. The constructor passes the collection
 * name Set, the written type argument, and the optional source expression as a list of zero or one
 * child. Traversal walks that child, if any, and validation is inherited.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NewObject;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;

import com.google.common.collect.ImmutableList;

/**
 * new Set&lt;T&gt;() or new Set&lt;T&gt;(other).
 */
public class NewSetInitExpression extends NewCollectionExpression {

    public NewSetInitExpression(AstNode definingNode, Expr.NewExpr expr, NewObject.NewSetInit creator) {
        super(definingNode, expr, "Set", creator.types, creator.expr.map(ImmutableList::of).orElse(ImmutableList.of()));
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            traverseChildren(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }
}
