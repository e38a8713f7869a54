package apex.jorje.semantic.ast;

import apex.jorje.semantic.ast.context.Emitter;

/**
 * A piece of bytecode emission. NOOP is compared by identity.
 */
public interface Emit {
    /**
     * Emits nothing. Use this constant, not a fresh empty lambda, wherever the identity check
     * applies.
     */
    Emit NOOP = emitter -> {
    };

    void emit(Emitter emitter);
}
