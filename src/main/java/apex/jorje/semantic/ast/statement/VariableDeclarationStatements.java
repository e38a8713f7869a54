/*
 * Groups the variables declared together in one local declaration. It owns the shared modifiers
 * and type reference, which each VariableDeclaration child reads back from it. Validation runs in
 * a fixed order: the modifiers, then the type, then each declaration in source order, because the
 * children need the resolved type. A type that fails to resolve is reported by TypeLookup into the
 * error list, and the declarations still validate.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.VariableDecls;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.TypeLookup;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Local variables declared together: Integer a = 1, b.
 */
public class VariableDeclarationStatements extends Statement {
    private final Location loc;
    private final ModifierNode modifiers;
    private final TypeRef typeRef;
    private final List<VariableDeclaration> declarations;
    private TypeInfo type;

    public VariableDeclarationStatements(AstNode definingNode, Location loc, VariableDecls decls) {
        super(definingNode);
        this.loc = loc;
        this.modifiers = new ModifierNode(this, decls.modifiers);
        this.typeRef = decls.type;
        // Each declaration gets this group as its parent. For Integer a = 1, b there are two
        // children: a with an initializer, and b with Expression.NOOP.
        this.declarations = decls.decls.stream().map(decl -> new VariableDeclaration(this, decl))
                .collect(Collectors.toList());
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            // Only the declarations are walked; the modifiers node is not passed to the visitor.
            declarations.forEach(declaration -> declaration.traverse(visitor, scope));
        }
        visitor.visitEnd(this, scope);
    }

    /**
     * Declares each variable even when its type does not resolve, so that its uses still bind.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        modifiers.validate(symbols, scope);
        // This is assigned before the loop below, because each child reads it back through
        // getType; before this line getType returns null.
        type = TypeLookup.resolve(this, typeRef, symbols, scope.getErrors());
        // The declarations run in order against the same scope. So in Integer a = 1, b = a, a is
        // already declared when b's initializer is validated.
        declarations.forEach(declaration -> declaration.validate(symbols, scope));
        markInvalidIfAny(scope, declarations);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public TypeRef getTypeRef() {
        return typeRef;
    }

    public TypeInfo getType() {
        return type;
    }

    public ModifierNode getModifiers() {
        return modifiers;
    }

    public List<VariableDeclaration> getDeclarations() {
        return declarations;
    }
}
