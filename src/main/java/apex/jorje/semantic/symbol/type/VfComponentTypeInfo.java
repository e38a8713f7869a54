/*
 * Represents one Visualforce component as a type. create is the only way to make one, since
 * Builder is private; it takes both names from DynamicTypeNameFactory and sets the VF_COMPONENT
 * basic type.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.type.common.DynamicTypeNameFactory;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * A Visualforce component type, e.g. Component.Apex.OutputText.
 */
public class VfComponentTypeInfo extends AbstractTypeInfo {

    private VfComponentTypeInfo(Builder builder) {
        super(builder);
    }

    /**
     * For a namespace whose global name is ns and the name myComp, the Apex name is
     * Component.ns.myComp and the bytecode name is Component$ns$myComp.
     */
    public static VfComponentTypeInfo create(Namespace namespace, String name) {
        return new Builder()
                .setApexName(DynamicTypeNameFactory.createVfComponentApexName(namespace, name))
                .setBytecodeName(DynamicTypeNameFactory.createVfComponentBytecodeName(namespace, name))
                .setNamespace(namespace)
                .setBasicType(BasicType.VF_COMPONENT)
                .build();
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    private static class Builder extends AbstractTypeInfo.Builder<Builder, VfComponentTypeInfo> {
        @Override
        public VfComponentTypeInfo build() {
            return new VfComponentTypeInfo(this);
        }
    }
}
