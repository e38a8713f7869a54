package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.ast.context.Emitter;

import org.objectweb.asm.Label;

/**
 * A bytecode label made when the node is built and placed when it is emitted.
 */
public class LazyLabel {
    private final Label label = new Label();

    public void emit(Emitter emitter) {
        // The label takes its position where this call emits it; until then, jumps to it have no
        // target.
        emitter.emit(label);
    }
}
