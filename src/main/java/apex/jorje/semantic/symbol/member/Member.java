package apex.jorje.semantic.symbol.member;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A field, property, method or local variable (parameters are locals).
 */
public interface Member {
    /**
     * StandardMethodInfo answers METHOD here, constructors included.
     */
    Type getMemberType();

    String getName();

    /**
     * The type the member is declared in.
     */
    TypeInfo getDefiningType();

    ModifierGroup getModifiers();

    /**
     * The span of the member's name where it is declared; Locations.NONE for built-in members.
     */
    Location getLoc();

    enum Type {
        FIELD,
        PROPERTY,
        METHOD,
        LOCAL
    }
}
