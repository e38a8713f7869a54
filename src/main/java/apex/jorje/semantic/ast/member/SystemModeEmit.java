/*
 * The fluent setters fill a fresh instance from emitter(). emit then writes only the body through
 * the given Emitter.
 */
package apex.jorje.semantic.ast.member;

import apex.jorje.semantic.ast.Emit;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.statement.Statement;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Emits a body that runs in system mode for a type.
 */
public final class SystemModeEmit implements Emit {
    private Statement body;
    private TypeInfo type;

    private SystemModeEmit() {
    }

    public static SystemModeEmit emitter() {
        return new SystemModeEmit();
    }

    public SystemModeEmit withBody(Statement body) {
        this.body = body;
        return this;
    }

    public SystemModeEmit withType(TypeInfo type) {
        this.type = type;
        return this;
    }

    @Override
    public void emit(Emitter emitter) {
        // withBody must have been called first. With no body set, this line throws a
        // NullPointerException.
        body.emit(emitter);
    }
}
