/*
 * Builds and validates a type-test node. The operand is built from syntax and visited, while the
 * written type is kept as syntax until validate resolves it. The node gets the Boolean type only
 * when both the operand and the type are valid.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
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
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.collect.ImmutableList;

/**
 * expression instanceof Type; its type is Boolean.
 */
public class InstanceOfExpression extends Expression {
    private final Location loc;
    private final Expression expression;
    private final TypeRef typeRef;
    private TypeInfo instanceOfType;

    public InstanceOfExpression(AstNode definingNode, Expr.InstanceOf expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.expression = AstNodes.get().create(this, expr.expr);
        this.typeRef = expr.type;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            expression.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // Unlike in CastExpression, the result is stored whether or not it resolved; only the
        // node's own type depends on it resolving.
        instanceOfType = TypeLookup.resolve(this, typeRef, symbols, scope.getErrors());
        // The operand is validated even when the type did not resolve, so both can report errors.
        // For example, a valid operand tested against an unknown type leaves the node without a
        // type.
        if (!validateChildren(symbols, scope, ImmutableList.of(expression)) && instanceOfType.isResolved()) {
            setType(TypeInfos.BOOLEAN);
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
     * The type written, unresolved when no type has its name; null before validate.
     */
    public TypeInfo getInstanceOfType() {
        return instanceOfType;
    }
}
