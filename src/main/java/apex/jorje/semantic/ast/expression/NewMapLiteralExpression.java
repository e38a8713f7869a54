/*
 * Represents a Map written with its entries. Each key and value becomes a child expression under a
 * Map type reference built from the written type arguments. Validation is inherited, so the
 * children are validated, but keys and values are not matched against the type arguments here.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NewObject;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * new Map&lt;K, V&gt;{k =&gt; v}; its children are the keys and values in order.
 */
public class NewMapLiteralExpression extends NewCollectionExpression {

    public NewMapLiteralExpression(AstNode definingNode, Expr.NewExpr expr, NewObject.NewMapLiteral creator) {
        // Flattens the pairs into key, value, key, value; for example, {1 => 'a', 2 => 'b'} gives
        // four children, and an even index holds a key.
        super(definingNode, expr, "Map", creator.types, creator.pairs.stream()
                .flatMap(pair -> Stream.of(pair.key, pair.value)).collect(Collectors.toList()));
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            traverseChildren(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }
}
