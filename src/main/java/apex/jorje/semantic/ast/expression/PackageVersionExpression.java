/*
 * Represents a package-version expression, which has no children and keeps only its location.
 * Validation resolves the fixed type name Package.Version, with no type arguments, at that
 * location and gives it to the node if it resolves. Otherwise no type is set and reporting is left
 * to the type lookup, which receives the error list.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.TypeLookup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;

/**
 * Package.Version.Request or Package.Version.1.2: a value of type Package.Version.
 */
public class PackageVersionExpression extends Expression {
    private final Location loc;

    public PackageVersionExpression(AstNode definingNode, Expr.PackageVersionExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // The type is the same whatever version form was written, because that form is not kept on
        // this node.
        TypeInfo type = TypeLookup.resolve(this, TypeLookup.named(loc, ImmutableList.of("Package", "Version"),
                ImmutableList.of()), symbols, scope.getErrors());
        if (type.isResolved()) {
            setType(type);
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
