package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * A Java class named by trusted sources, e.g. java:java.lang.String; it has no Apex members.
 */
public class JavaTypeInfo extends AbstractTypeInfo {

    private JavaTypeInfo(Builder builder) {
        super(builder);
    }

    /**
     * The dotted Java name, e.g. "java.lang.String".
     */
    public static JavaTypeInfo create(String javaName) {
        // For example, "java.lang.String" gives Apex name "java:java.lang.String" and bytecode
        // name "java/lang/String". The namespace and the tables stay empty.
        return new Builder()
                .setApexName("java:" + javaName)
                .setBytecodeName(javaName.replace('.', '/'))
                .setBasicType(BasicType.JAVA)
                .build();
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    private static class Builder extends AbstractTypeInfo.Builder<Builder, JavaTypeInfo> {
        @Override
        public JavaTypeInfo build() {
            return new JavaTypeInfo(this);
        }
    }
}
