/*
 * Holds the three written-type shapes: a named type with type arguments, an array of another type,
 * and a Java-prefixed name. Each accepts a TypeRef.Visitor by calling the overload for its own
 * class, compares by content, and rebuilds its source text in toString, recursing into nested
 * types. An array hands getNames to its element type, so String and String[] give the same names.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class TypeRefs {

    private TypeRefs() {
    }

    private static String dotted(List<Identifier> names) {
        // Joins the names' text with dots, so [System, List] gives System.List.
        return names.stream().map(Identifier::getValue).collect(Collectors.joining("."));
    }

    /**
     * A named type with its type arguments, e.g. "System.List<String>".
     */
    public static final class ClassTypeRef implements TypeRef {
        private final List<Identifier> names;
        private final List<TypeRef> typeArguments;

        public ClassTypeRef(List<Identifier> names, List<TypeRef> typeArguments) {
            this.names = names;
            this.typeArguments = typeArguments;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            // Double dispatch: visitor.visit(this) picks the ClassTypeRef overload at compile
            // time.
            return visitor.visit(this);
        }

        @Override
        public List<Identifier> getNames() {
            return names;
        }

        public List<TypeRef> getTypeArguments() {
            return typeArguments;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ClassTypeRef && names.equals(((ClassTypeRef) obj).names)
                    && typeArguments.equals(((ClassTypeRef) obj).typeArguments);
        }

        @Override
        public int hashCode() {
            return Objects.hash(names, typeArguments);
        }

        @Override
        public String toString() {
            // Type arguments print through their own toString, so nesting recurses: Map with
            // [String, List<Account>] gives Map<String, List<Account>>, and no arguments print no
            // angle brackets.
            return dotted(names) + (typeArguments.isEmpty() ? "" : typeArguments.stream()
                    .map(String::valueOf).collect(Collectors.joining(", ", "<", ">")));
        }
    }

    /**
     * An array type, e.g. "String[]"; its names are those of the element type.
     */
    public static final class ArrayTypeRef implements TypeRef {
        private final TypeRef heldType;

        public ArrayTypeRef(TypeRef heldType) {
            this.heldType = heldType;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visit(this);
        }

        @Override
        public List<Identifier> getNames() {
            // Returns the element type's names, so String[][] reports the names of String.
            return heldType.getNames();
        }

        public TypeRef getHeldType() {
            return heldType;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ArrayTypeRef && heldType.equals(((ArrayTypeRef) obj).heldType);
        }

        @Override
        public int hashCode() {
            // The +1 here and +2 in JavaTypeRef offset the wrapped value's hash, so an array and a
            // Java type built on related content are less likely to collide.
            return heldType.hashCode() * 31 + 1;
        }

        @Override
        public String toString() {
            return heldType + "[]";
        }
    }

    /**
     * A Java class named from trusted sources, e.g. "java:java.lang.String".
     */
    public static final class JavaTypeRef implements TypeRef {
        private final List<Identifier> names;

        public JavaTypeRef(List<Identifier> names) {
            this.names = names;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visit(this);
        }

        @Override
        public List<Identifier> getNames() {
            return names;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof JavaTypeRef && names.equals(((JavaTypeRef) obj).names);
        }

        @Override
        public int hashCode() {
            return names.hashCode() * 31 + 2;
        }

        @Override
        public String toString() {
            // The java: prefix marks this form, so names [java, lang, String] print as
            // java:java.lang.String.
            return "java:" + dotted(names);
        }
    }
}
