package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A field or property (getMemberType() tells which) of a type.
 */
public interface FieldInfo extends Variable {
    /**
     * May differ from getName(); AbstractFieldInfo uses the name when none is set.
     */
    String getBytecodeName();

    /**
     * The type the field is stored as.
     */
    TypeInfo getEmitType();
}
