package apex.jorje.semantic.ast;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A node of the semantic tree. Traversal calls the visitor's visit first and descends only when it
 * returns true; visitEnd always runs.
 */
public interface AstNode {
    <T extends Scope> void traverse(AstVisitor<T> visitor, T scope);

    /**
     * Called after resolution. Problems are recorded through the scope, not returned.
     */
    void validate(SymbolResolver symbols, ValidationScope scope);

    /**
     * Writes the node's bytecode. Emission is not part of this program: only the nodes that came
     * with emit code override this.
     */
    default void emit(Emitter emitter) {
    }

    /**
     * The type this node's names are resolved against. A type declaration returns its own type.
     */
    TypeInfo getDefiningType();

    /**
     * For a type declaration this is the name's location, not the whole body's.
     */
    Location getLoc();
}
