/*
 * Holds the Apex names of a fixed set of seventeen built-in types, computed once when the class
 * loads; the list is immutable, and the private constructor keeps the class from being
 * instantiated.
 */
package apex.jorje.lsp.impl.completions;

import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Stream;

/**
 * The Apex names of the built-in types code can write, all of them indexed at start-up.
 */
public final class BuiltInTypes {
    /**
     * The list keeps the order of the Stream.of arguments, so adding a type here means adding its
     * TypeInfos constant in the wanted place.
     */
    public static final List<String> BUILT_IN_TYPES = Stream.of(TypeInfos.OBJECT, TypeInfos.BLOB,
                    TypeInfos.BOOLEAN, TypeInfos.CURRENCY, TypeInfos.DATE, TypeInfos.DATE_TIME, TypeInfos.DECIMAL,
                    TypeInfos.DOUBLE, TypeInfos.EXCEPTION, TypeInfos.ID, TypeInfos.INTEGER, TypeInfos.LIST,
                    TypeInfos.LONG, TypeInfos.MAP, TypeInfos.SET, TypeInfos.SOBJECT, TypeInfos.STRING)
            .map(TypeInfo::getApexName)
            .collect(ImmutableList.toImmutableList());

    private BuiltInTypes() {
    }
}
