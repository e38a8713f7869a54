/*
 * Holds only its location; it has no children to traverse and nothing to check in validate.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * break;
 */
public class BreakStatement extends Statement {
    private final Location loc;

    public BreakStatement(AstNode definingNode, Stmnt.BreakStmnt stmnt) {
        super(definingNode);
        this.loc = stmnt.loc;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // The result of visit is ignored because there is nothing beneath to skip; visitEnd always
        // follows.
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    /**
     * A break has nothing to check here.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
