/*
 * Builds the semantic node for an interface declaration and walks a visitor over it. The
 * constructor gives Compilation the declaration's name, location, modifiers and extended
 * interfaces, with no super class, then adds the declared members.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.ast.InterfaceDecl;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.type.UnitType;

import java.util.Optional;

/**
 * An interface; the interfaces it extends are its parent interfaces.
 */
public class UserInterface extends Compilation {

    public UserInterface(Compilation enclosing, SourceFile source, InterfaceDecl decl) {
        super(enclosing, source, UnitType.INTERFACE, decl.name, decl.loc, decl.modifiers, Optional.empty(),
                decl.superInterfaces);
        addMembers(decl.members, source);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            traverseMembers(visitor, scope);
        }
        // visitEnd runs even when visit declined the members, so every visit call is paired with
        // an end call.
        visitor.visitEnd(this, scope);
    }
}
