/*
 * One shared, stateless scope for traversals that need none; the private constructor keeps
 * INSTANCE the only one.
 */
package apex.jorje.semantic.ast.visitor;

public final class NoopScope extends Scope {
    private static final NoopScope INSTANCE = new NoopScope();

    private NoopScope() {
    }

    public static NoopScope get() {
        return INSTANCE;
    }
}
