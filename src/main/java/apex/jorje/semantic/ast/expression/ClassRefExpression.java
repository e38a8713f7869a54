/*
 * Builds and validates a node for a type literal. It has no child expressions, so traverse only
 * pairs visit with visitEnd. Validation resolves the written type and gives the node a type only
 * if that succeeds.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.TypeLookup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.collect.ImmutableList;

/**
 * Type.class; its value is a System.Type, or an Object where the library has no System.Type.
 */
public class ClassRefExpression extends Expression {
    private final Location loc;
    private final TypeRef typeRef;

    public ClassRefExpression(AstNode definingNode, Expr.ClassRefExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.typeRef = expr.type;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // The result of visit is ignored because there is nothing below this node to skip.
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        if (TypeLookup.resolve(this, typeRef, symbols, scope.getErrors()).isResolved()) {
            // The lookup starts from the node's defining type and uses the two-part name
            // System.Type.
            TypeInfo type = symbols.lookupTypeInfo(getDefiningType(), ImmutableList.of("System", "Type"));
            // A failed lookup falls back to Object instead of leaving the node without a type.
            setType(type != null ? type : TypeInfos.OBJECT);
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public TypeRef getTypeRef() {
        return typeRef;
    }
}
