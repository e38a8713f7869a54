package apex.jorje.semantic.symbol.type.naming;

/**
 * Something with an Apex name (as written in source, e.g. "Map<String,Integer>") and a bytecode
 * name (e.g. "Map$$lString$$cInteger$$r").
 */
public interface TypeNameProvider {
    String getApexName();

    /**
     * Differs from the Apex name for generic types, as shown above.
     */
    String getBytecodeName();
}
