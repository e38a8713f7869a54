package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializer;
import apex.jorje.semantic.ast.modifier.property.rule.AnnotationPropertyRule;
import apex.jorje.services.Version;

import java.util.List;

/**
 * A named parameter an annotation accepts, e.g. the SeeAllData of IsTest.
 */
public final class AnnotationProperty {
    private final String name;
    private final Type type;
    private final Initializer<Object, Version> defaultValue;
    private final List<AnnotationPropertyRule> rules;

    public AnnotationProperty(String name, Type type, Initializer<Object, Version> defaultValue,
            AnnotationPropertyRule... rules) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        // List.of copies the varargs into an unmodifiable list and throws NullPointerException for
        // a null rule. With no rules the list is empty.
        this.rules = List.of(rules);
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public boolean hasDefaultValue() {
        // False for the STRING properties made by AnnotationTypeInfos.text, which pass no default;
        // its flags default to FALSE.
        return defaultValue != null;
    }

    /**
     * The value a missing parameter has, which may depend on the version; null when there is
     * none.
     */
    public Initializer<Object, Version> getDefaultValue() {
        return defaultValue;
    }

    /**
     * The checks a written value of the property must pass.
     */
    public List<AnnotationPropertyRule> getRules() {
        return rules;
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
