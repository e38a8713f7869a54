package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import java.util.List;

/**
 * A type as written in the source. Its toString is that source text, e.g. "Map<String, Account>".
 */
public interface TypeRef {

    <T> T accept(Visitor<T> visitor);

    /**
     * The dotted names of the type; empty where no type was written.
     */
    List<Identifier> getNames();

    /**
     * One visit method per class in TypeRefs; each accept calls its own overload.
     */
    interface Visitor<T> {
        T visit(TypeRefs.JavaTypeRef typeRef);

        T visit(TypeRefs.ClassTypeRef typeRef);

        T visit(TypeRefs.ArrayTypeRef typeRef);
    }
}
