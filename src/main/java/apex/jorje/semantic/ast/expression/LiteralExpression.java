/*
 * Represents a literal and types it during validation by looking its literal kind up in a fixed
 * table. It has no children, so traverse only calls visit and visitEnd. The raw value is kept as
 * the parser produced it and is returned unchanged.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.LiteralType;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A literal; a string holds its source text between the quotes.
 */
public class LiteralExpression extends Expression {
    /**
     * Maps each literal kind to its static type. Both TRUE and FALSE map to Boolean, and a null
     * literal gets the dedicated null type. A kind missing from this table makes the lookup in
     * validate yield null.
     */
    private static final Map<LiteralType, TypeInfo> TYPES = ImmutableMap.<LiteralType, TypeInfo>builder()
            .put(LiteralType.STRING, TypeInfos.STRING)
            .put(LiteralType.INTEGER, TypeInfos.INTEGER)
            .put(LiteralType.LONG, TypeInfos.LONG)
            .put(LiteralType.DOUBLE, TypeInfos.DOUBLE)
            .put(LiteralType.DECIMAL, TypeInfos.DECIMAL)
            .put(LiteralType.TRUE, TypeInfos.BOOLEAN)
            .put(LiteralType.FALSE, TypeInfos.BOOLEAN)
            .put(LiteralType.NULL, TypeInfos.NULL)
            .build();

    private final Location loc;
    private final LiteralType literalType;
    private final Object literal;

    public LiteralExpression(AstNode definingNode, Expr.LiteralExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.literalType = expr.type;
        this.literal = expr.literal;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // Reports no error, because the type comes only from the literal kind; for example, an
        // INTEGER literal gets TypeInfos.INTEGER.
        setType(TYPES.get(literalType));
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public LiteralType getLiteralType() {
        return literalType;
    }

    public Object getLiteral() {
        return literal;
    }
}
