package apex.jorje.lsp.impl.utils;

import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The types built from the index, and the built-in types, by Apex name in any case. Built-in types
 * are looked up first and are never invalidated.
 */
public final class TypeInfoCache {
    /**
     * Both maps are static, so one cache is shared by the whole process.
     */
    private static final Map<String, TypeInfo> BUILT_IN_TYPES = new ConcurrentHashMap<>();
    private static final Map<String, TypeInfo> USER_DEFINED_TYPES = new ConcurrentHashMap<>();

    private TypeInfoCache() {
    }

    private static String key(String apexName) {
        // Locale.ROOT keeps keys independent of the default locale; a Turkish locale would
        // lower-case "I" differently.
        return apexName.toLowerCase(Locale.ROOT);
    }

    /**
     * Null when the type is not cached.
     */
    public static TypeInfo getTypeInfo(String apexName) {
        // Built-in types come first, so a user type named like a built-in one is never returned.
        final TypeInfo builtIn = BUILT_IN_TYPES.get(key(apexName));
        return builtIn != null ? builtIn : USER_DEFINED_TYPES.get(key(apexName));
    }

    public static void addTypeInfo(TypeInfo type) {
        // This replaces any earlier user type with the same name in any case.
        USER_DEFINED_TYPES.put(key(type.getApexName()), type);
    }

    public static void addBuiltInTypeInfo(TypeInfo type) {
        BUILT_IN_TYPES.put(key(type.getApexName()), type);
    }

    public static void invalidate(String apexName) {
        // Built-in types are left alone.
        USER_DEFINED_TYPES.remove(key(apexName));
    }

    public static void invalidateAll() {
        USER_DEFINED_TYPES.clear();
    }

    public static Map<String, TypeInfo> getUserDefinedTypes() {
        // This is a read-only view, so later additions and removals show through it.
        return Collections.unmodifiableMap(USER_DEFINED_TYPES);
    }

    public static Map<String, TypeInfo> getBuiltInTypes() {
        return Collections.unmodifiableMap(BUILT_IN_TYPES);
    }
}
