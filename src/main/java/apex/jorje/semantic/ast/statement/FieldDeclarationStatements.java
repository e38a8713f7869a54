/*
 * Node grouping the declarators of one field declaration with their shared modifiers and written
 * type. The constructor pairs the i-th parsed declarator with the i-th Field member and creates
 * one FieldDeclaration for each pair. Traversal visits those declarations in order. Validation
 * checks the modifiers, then each declaration, then marks the group invalid if any declaration is.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.VariableDecls;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The initialisation of fields declared together, and their shared modifiers; the fields themselves
 * are Field members.
 */
public class FieldDeclarationStatements extends Statement {
    private final Location loc;
    private final ModifierNode modifiers;
    private final List<FieldDeclaration> declarations = new ArrayList<>();

    public FieldDeclarationStatements(AstNode definingNode, VariableDecls decls, ModifierNode modifiers,
            List<Field> fields) {
        super(definingNode);
        this.loc = decls.loc;
        this.modifiers = modifiers;
        // The loop bound comes from fields, so decls.decls must have at least as many entries. For
        // fields [a, b] and declarators [a, b = 2], it builds two declarations.
        for (int i = 0; i < fields.size(); i++) {
            declarations.add(new FieldDeclaration(this, decls.type, decls.decls.get(i), fields.get(i)));
        }
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            declarations.forEach(declaration -> declaration.traverse(visitor, scope));
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // Modifiers are validated here but are not traversed, and they are left out of the invalid
        // check below.
        modifiers.validate(symbols, scope);
        declarations.forEach(declaration -> declaration.validate(symbols, scope));
        markInvalidIfAny(scope, declarations);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public TypeInfo getType() {
        // Reads the first declaration only; with no declarations, get(0) throws
        // IndexOutOfBoundsException.
        return declarations.get(0).getTypeInfoUsed();
    }

    public List<FieldDeclaration> getDeclarations() {
        return declarations;
    }
}
