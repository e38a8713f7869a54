/*
 * Single shared instance that reads the sharing keyword from a type's modifier group.
 */
package apex.jorje.semantic.ast.modifier;

import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * The sharing type a type declares.
 */
public final class SharingTypeCalculator {
    private static final SharingTypeCalculator INSTANCE = new SharingTypeCalculator();

    private SharingTypeCalculator() {
    }

    public static SharingTypeCalculator get() {
        return INSTANCE;
    }

    public SharingType resolve(TypeInfo type) {
        ModifierGroup modifiers = type.getModifiers();
        // Checked in a fixed order, and the first keyword found wins: a group with both without
        // sharing and inherited sharing gives WITHOUT_SHARING. With none of the three, the result
        // is INHERIT.
        return modifiers.has(ModifierTypeInfos.WITH_SHARING) ? SharingType.WITH_SHARING
                : modifiers.has(ModifierTypeInfos.WITHOUT_SHARING) ? SharingType.WITHOUT_SHARING
                : modifiers.has(ModifierTypeInfos.INHERITED_SHARING) ? SharingType.INHERITED_SHARING
                : SharingType.INHERIT;
    }
}
