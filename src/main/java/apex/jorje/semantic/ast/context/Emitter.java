package apex.jorje.semantic.ast.context;

import apex.jorje.data.Location;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.VariableVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Deque;

import org.objectweb.asm.Label;

/**
 * Writes bytecode for the nodes' emit methods. Emission is not part of this program: nothing
 * implements this interface, it only gives those methods their types.
 */
public interface Emitter {
    void emit(Label label);

    void emit(Location loc, int opcode);

    void emit(Location loc, AsmMethod method);

    void emitJump(Location loc, int opcode, Label label);

    void emitVar(Location loc, int opcode, int index);

    void emitType(Location loc, int opcode, TypeInfo type);

    void emitType(Location loc, int opcode, String bytecodeName);

    void emitField(Location loc, int opcode, FieldInfo field, TypeInfo emitType);

    /**
     * Registers a finally handler at handler for the code between start and end.
     */
    void emitFinallyBlock(Label start, Label end, Label handler);

    /**
     * Records that a statement at loc was executed; the two flags describe that statement.
     */
    void emitStatementExecuted(Location loc, boolean isEmpty, boolean isExplicit);

    MethodStack getMethodStack();

    TypeStack getTypeStack();

    Unit getCodeUnit();

    TypeInfo getType();

    ProxyMethodTable getProxyMethodTable();

    Deque<VariableVisitor<?, VariableVisitor.Context>> getVariableVisitors();

    /**
     * The code unit being emitted.
     */
    interface Unit {
        /**
         * Errors raised while emitting are recorded against this unit.
         */
        Errors getErrors();
    }

    /**
     * Methods called through a generated proxy instead of directly.
     */
    interface ProxyMethodTable {
        /**
         * Returns the method to call when caller reaches method on target; it can differ from the
         * method passed in.
         */
        MethodInfo get(Location loc, TypeInfo caller, TypeInfo target, MethodInfo method);
    }
}
