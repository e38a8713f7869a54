package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.symbol.type.TypeInfo;

public final class ExceptionTypeInfoUtil {

    private ExceptionTypeInfoUtil() {
    }

    /**
     * True for Exception and every type that extends it, whether it is the built-in one or
     * the standard library's System.Exception.
     */
    public static boolean isException(TypeInfo type) {
        // Matches by name ignoring case, not by identity, so any type in the hierarchy with either
        // name counts.
        return TypeInfoUtil.hierarchy(type).stream().anyMatch(t -> t.getApexName().equalsIgnoreCase("Exception")
                || t.getApexName().equalsIgnoreCase("System.Exception"));
    }
}
