/*
 * Builds a class node: the shared constructor sets up the name, modifiers, parents and TypeInfo,
 * then addMembers creates the body members in order. Traversal visits the class, descends into its
 * members only if the visitor allows, and always ends.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.ast.ClassDecl;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.type.UnitType;

/**
 * A class, top level or inner.
 */
public class UserClass extends Compilation {

    public UserClass(Compilation enclosing, SourceFile source, ClassDecl decl) {
        super(enclosing, source, UnitType.CLASS, decl.name, decl.loc, decl.modifiers, decl.superClass, decl.interfaces);
        addMembers(decl.members, source);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            traverseMembers(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }
}
