package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;

public final class CollectionTypeInfoUtil {

    private CollectionTypeInfoUtil() {
    }

    /**
     * Decided by basic type alone, so both an unreified List and List<String> count.
     */
    public static boolean isMapOrCollection(TypeInfo type) {
        BasicType basicType = type.getBasicType();
        return basicType == BasicType.LIST || basicType == BasicType.SET || basicType == BasicType.MAP;
    }

    /**
     * Query results are typed as plain lists here, so no type is a query result list of its own.
     */
    public static boolean isQueryResultList(TypeInfo type) {
        // Always false, whatever the argument.
        return false;
    }

    /**
     * The element type of a reified List or Set; any other type itself.
     */
    public static TypeInfo getElementType(TypeInfo type) {
        boolean isListOrSet = type.getBasicType() == BasicType.LIST || type.getBasicType() == BasicType.SET;
        // Only List and Set with exactly one argument are unwrapped. List<String> gives String,
        // while an unreified List, a Map or String gives itself.
        return isListOrSet && type.getTypeArguments().size() == 1 ? type.getTypeArguments().get(0) : type;
    }
}
