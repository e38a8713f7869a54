package apex.jorje.semantic.symbol.member.method;

/**
 * Where a method comes from.
 */
public enum Generated {
    /**
     * Written in Apex source.
     */
    USER_DEFINED,
    /**
     * Made by the compiler for a property accessor.
     */
    INTERNAL_PROXIED,
    /**
     * Built in, or a default constructor no source declares.
     */
    IMPLICIT;

    /**
     * True only for methods written in source; accessors and built-ins answer false.
     */
    public boolean isUserDefined() {
        return this == USER_DEFINED;
    }
}
