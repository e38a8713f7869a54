package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;

public final class SObjectTypeInfoUtil {

    private SObjectTypeInfoUtil() {
    }

    /**
     * True for a list of one SObject type, e.g. List&lt;Account&gt;, but not List&lt;SObject&gt;;
     * false for null.
     */
    public static boolean isConcreteSObjectList(TypeInfo type) {
        // A null type, a type other than List, or a List whose argument count is not one is not a
        // concrete SObject list.
        if (type == null || type.getBasicType() != BasicType.LIST || type.getTypeArguments().size() != 1) {
            return false;
        }
        TypeInfo element = type.getTypeArguments().get(0);
        // The element must be an SObject type but not the generic SObject itself.
        return element.getBasicType() == BasicType.SOBJECT && !TypeInfoEquivalence.isEquivalent(element, TypeInfos.SOBJECT);
    }
}
