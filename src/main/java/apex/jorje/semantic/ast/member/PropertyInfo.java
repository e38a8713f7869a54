/*
 * Keeps only the property's name, which both encode() and NAME_COMPARATOR use.
 */
package apex.jorje.semantic.ast.member;

import apex.jorje.semantic.symbol.member.variable.FieldInfo;

import java.util.Comparator;

/**
 * What the emitted class records of a property.
 */
public final class PropertyInfo {
    /**
     * Plain String order, so it is case-sensitive: "Zed" sorts before "alpha".
     */
    public static final Comparator<PropertyInfo> NAME_COMPARATOR = Comparator.comparing(info -> info.name);

    private final String name;

    PropertyInfo(FieldInfo field) {
        this.name = field.getName();
    }

    public String encode() {
        return name;
    }
}
