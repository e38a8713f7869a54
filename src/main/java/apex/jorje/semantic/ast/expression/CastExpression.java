/*
 * Builds and validates a cast node. Once valid, its type is the written target type rather than
 * the operand's type. The written type is resolved before the operand is validated, and only a
 * resolved type is stored.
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

import com.google.common.collect.ImmutableList;

/**
 * (Type) expression.
 */
public class CastExpression extends Expression {
    private final Location loc;
    private final TypeRef typeRef;
    private final Expression expression;
    private TypeInfo castType;

    public CastExpression(AstNode definingNode, Expr.CastExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.typeRef = expr.type;
        this.expression = AstNodes.get().create(this, expr.expr);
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
        // Resolution runs before the operand is validated, so the type lookup happens even when
        // the operand is invalid.
        TypeInfo type = TypeLookup.resolve(this, typeRef, symbols, scope.getErrors());
        if (type.isResolved()) {
            castType = type;
        }
        // The node gets a type only when the operand is valid and the cast type resolved. That
        // type is the cast type whatever the operand's own type is, so (Integer) x has type
        // Integer.
        if (!validateChildren(symbols, scope, ImmutableList.of(expression)) && castType != null) {
            setType(castType);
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
     * Null unless the written type resolved.
     */
    public TypeInfo getCastType() {
        return castType;
    }
}
