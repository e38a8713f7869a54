package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.statement.BlockStatement;

/**
 * State carried through a traversal. Blocks announce themselves through push and pop.
 */
public class Scope {
    /**
     * Both hooks do nothing here; scopes that track blocks override them.
     */
    public void push(BlockStatement block) {
    }

    public void pop(BlockStatement block) {
    }
}
