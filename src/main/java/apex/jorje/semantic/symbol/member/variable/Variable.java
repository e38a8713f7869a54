package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A member that holds a value: a field, property or local.
 */
public interface Variable extends Member {
    /**
     * The declared type; for a field, getEmitType() may differ from it.
     */
    TypeInfo getType();

    <T, C> T accept(VariableVisitor<T, C> visitor, C context);
}
