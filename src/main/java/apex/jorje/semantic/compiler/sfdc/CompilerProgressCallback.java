package apex.jorje.semantic.compiler.sfdc;

/**
 * Told about compilation progress; opaque to this compiler.
 */
public interface CompilerProgressCallback {
}
