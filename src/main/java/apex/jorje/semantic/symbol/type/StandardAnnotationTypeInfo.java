/*
 * Describes a built-in annotation and the named properties it takes. Instances are made only
 * through create, since the Builder is private, and properties are looked up by name ignoring
 * case.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.ModifierOrAnnotationVisitor;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An annotation such as IsTest, with the properties it accepts.
 */
public class StandardAnnotationTypeInfo extends AbstractTypeInfo implements ModifierOrAnnotationTypeInfo {
    private final List<AnnotationProperty> properties;

    private StandardAnnotationTypeInfo(Builder builder) {
        super(builder);
        this.properties = builder.properties;
    }

    static StandardAnnotationTypeInfo create(String name, AnnotationProperty... properties) {
        // For create("IsTest") the Apex name is IsTest and the bytecode name annotation/IsTest.
        // The properties are copied into an immutable list, so a null property makes copyOf throw.
        return new Builder(ImmutableList.copyOf(properties))
                .setApexName(name)
                .setBytecodeName("annotation/" + name)
                .setBasicType(BasicType.ANNOTATION)
                .build();
    }

    /**
     * The property of that name ignoring case, or null when the annotation has none.
     */
    public AnnotationProperty getProperty(String name) {
        // Scans the list in order, so when two properties differ only in case the first one wins;
        // a null name matches nothing and yields null.
        return properties.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public <T> T accept(ModifierOrAnnotationVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    private static class Builder extends AbstractTypeInfo.Builder<Builder, StandardAnnotationTypeInfo> {
        private final List<AnnotationProperty> properties;

        private Builder(List<AnnotationProperty> properties) {
            this.properties = properties;
        }

        @Override
        public StandardAnnotationTypeInfo build() {
            return new StandardAnnotationTypeInfo(this);
        }
    }
}
