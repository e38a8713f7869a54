package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializer;
import apex.jorje.services.Version;

/**
 * A named parameter an annotation accepts, e.g. the SeeAllData of IsTest.
 */
public final class AnnotationProperty {
    private final String name;
    private final Type type;
    private final Initializer<Object, Version> defaultValue;

    public AnnotationProperty(String name, Type type, Initializer<Object, Version> defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public boolean hasDefaultValue() {
        return defaultValue != null;
    }

    /**
     * The value a missing parameter has, which may depend on the version; null when there is
     * none.
     */
    public Initializer<Object, Version> getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The kinds of value an annotation parameter can hold.
     */
    public enum Type {
        STRING,
        INTEGER,
        BOOLEAN
    }
}
