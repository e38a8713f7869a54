package apex.jorje.semantic.ast;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Converts a value on the operand stack between types. Emission is not part of this program, so
 * nothing is written.
 */
public interface TypeConversion {
    /**
     * Writes nothing for any pair of types, including identical ones.
     */
    static void emit(Location loc, Emitter emitter, TypeInfo from, TypeInfo to) {
    }
}
