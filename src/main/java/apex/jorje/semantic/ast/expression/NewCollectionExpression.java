package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.TypeLookup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * new List, Set or Map, empty, from another collection or with its elements. The written type
 * arguments become the arguments of a collection type reference whose own name has no location.
 */
public abstract class NewCollectionExpression extends Expression {
    private final Location loc;
    private final TypeRef typeRef;
    private final List<Expression> children;
    private TypeInfo typeInfo;

    NewCollectionExpression(AstNode definingNode, Expr.NewExpr expr, String collection, List<TypeRef> types,
            List<Expr> children) {
        super(definingNode);
        this.loc = expr.loc;
        // For new Map<String, Integer>(), this is a reference named Map with arguments String and
        // Integer, and Map itself has no source location.
        this.typeRef = TypeLookup.named(Locations.NONE, ImmutableList.of(collection), types);
        this.children = AstNodes.get().createExpressions(this, children);
    }

    <T extends Scope> void traverseChildren(AstVisitor<T> visitor, T scope) {
        // Children are visited in written order; for a map literal that is each key, then its
        // value.
        children.forEach(child -> child.traverse(visitor, scope));
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // The type is kept even when it does not resolve, so getTypeInfo can report it.
        typeInfo = TypeLookup.resolve(this, typeRef, symbols, scope.getErrors());
        // The children are validated first, so their errors appear even when the type fails. The
        // type is set only when both the children and the type are good.
        if (!validateChildren(symbols, scope, children) && typeInfo.isResolved()) {
            setType(typeInfo);
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public TypeRef getTypeRef() {
        return typeRef;
    }

    /**
     * The collection type, unresolved when a type argument does not resolve; null before validate.
     */
    public TypeInfo getTypeInfo() {
        return typeInfo;
    }
}
