/*
 * Represents creating a Map with optional initial contents. The constructor passes the collection
 * name Map, the written key and value type arguments, and the optional source expression as a list
 * of zero or one child. Traversal walks that child, if any, and validation is inherited.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NewObject;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;

import com.google.common.collect.ImmutableList;

/**
 * new Map&lt;K, V&gt;() or new Map&lt;K, V&gt;(other).
 */
public class NewMapInitExpression extends NewCollectionExpression {

    public NewMapInitExpression(AstNode definingNode, Expr.NewExpr expr, NewObject.NewMapInit creator) {
        super(definingNode, expr, "Map", creator.types, creator.expr.map(ImmutableList::of).orElse(ImmutableList.of()));
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            traverseChildren(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }
}
