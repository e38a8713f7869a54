package apex.jorje.semantic.symbol.type;

/**
 * A class, interface, enum or trigger declared in Apex source, compiled now or read from the index.
 */
public interface StandardTypeInfo extends TypeInfo {
}
