package apex.jorje.semantic.symbol.type;

import com.google.common.collect.MoreMaps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Maps of the type constants a holder class declares as public static fields.
 */
public final class TypeInfoTables {

    private TypeInfoTables() {
    }

    /**
     * The holder's constants of the given type keyed by bytecode name, ignoring case.
     */
    public static <T extends TypeInfo> Map<String, T> bytecodeNameMap(Class<?> holder, Class<T> type) {
        return map(holder, type, TypeInfo::getBytecodeName);
    }

    /**
     * The holder's constants of the given type keyed by Apex name, ignoring case.
     */
    public static <T extends TypeInfo> Map<String, T> apexNameMap(Class<?> holder, Class<T> type) {
        return map(holder, type, TypeInfo::getApexName);
    }

    private static <T extends TypeInfo> Map<String, T> map(Class<?> holder, Class<T> type, Function<T, String> key) {
        Map<String, T> map = new HashMap<>();
        for (Field field : holder.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Only public static fields whose declared type fits are taken. Private constants,
            // such as the placeholders in TypeInfos, are skipped.
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && type.isAssignableFrom(field.getType())) {
                try {
                    // Static fields are read with no instance. This must run after the holder has
                    // set these fields; a field still null fails on the key lookup below.
                    T value = type.cast(field.get(null));
                    // Two constants with the same key leave one entry, and which one depends on
                    // the unspecified order of getDeclaredFields.
                    map.put(key.apply(value), value);
                } catch (IllegalAccessException e) {
                    // Rethrown unchecked, so a failure surfaces while the holder class
                    // initializes.
                    throw new IllegalStateException(e);
                }
            }
        }
        return MoreMaps.toImmutableCaseInsensitiveMap(map);
    }
}
