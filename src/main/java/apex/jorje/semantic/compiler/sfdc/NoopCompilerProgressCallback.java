/*
 * A stateless progress callback that ignores everything; get() hands out its one shared instance.
 */
package apex.jorje.semantic.compiler.sfdc;

public final class NoopCompilerProgressCallback implements CompilerProgressCallback {
    private static final NoopCompilerProgressCallback INSTANCE = new NoopCompilerProgressCallback();

    private NoopCompilerProgressCallback() {
    }

    public static NoopCompilerProgressCallback get() {
        return INSTANCE;
    }
}
