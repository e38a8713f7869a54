/*
 * Computes a boolean by traversing a node with a visitor that can overwrite the carried value
 * through setValue; when the visitor never sets it, the default is returned.
 */
package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.AstNode;

/**
 * Carries one boolean that the visitor sets while traversing.
 */
public class BooleanScope extends Scope {
    private boolean value;

    private BooleanScope(boolean value) {
        this.value = value;
    }

    public static boolean evaluate(AstNode node, AstVisitor<BooleanScope> visitor, boolean defaultValue) {
        BooleanScope scope = new BooleanScope(defaultValue);
        node.traverse(visitor, scope);
        // Only the last value set during traversal counts, because each setValue call replaces the
        // previous one.
        return scope.value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
