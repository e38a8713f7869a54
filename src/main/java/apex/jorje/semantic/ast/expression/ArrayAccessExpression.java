/*
 * Shared base for reading and writing one list element: it builds the list and index sub-nodes,
 * walks them in that order and validates them. Subclasses supply traverse and call
 * traverseChildren only when their visitor accepts the node. Validation gives the node a type only
 * if both children are valid, the list side is a List and the index is an Integer.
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
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

/**
 * list[index], read or written; its type is the list's element type.
 */
abstract class ArrayAccessExpression extends Expression {
    private final Location loc;
    private final Expression expression;
    private final Expression index;

    ArrayAccessExpression(AstNode definingNode, Expr.ArrayExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.expression = AstNodes.get().create(this, expr.expr);
        this.index = AstNodes.get().create(this, expr.index);
    }

    <T extends Scope> void traverseChildren(AstVisitor<T> visitor, T scope) {
        expression.traverse(visitor, scope);
        index.traverse(visitor, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // An invalid child has already caused this node to be marked invalid, so no second error
        // is reported here.
        if (validateChildren(symbols, scope, ImmutableList.of(expression, index))) {
            return;
        }
        if (expression.getType().getBasicType() != BasicType.LIST || !OperatorTypes.is(index.getType(), TypeInfos.INTEGER)) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.list.index", expression.getType(),
                    index.getType()));
            return;
        }
        // The node's type is the list's element type, so indexing a List<String> gives String.
        setType(CollectionTypeInfoUtil.getElementType(expression.getType()));
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
