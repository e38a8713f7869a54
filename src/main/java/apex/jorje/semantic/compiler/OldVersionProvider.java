package apex.jorje.semantic.compiler;

/**
 * Supplies older versions of a source; opaque to this compiler.
 */
public interface OldVersionProvider {
}
