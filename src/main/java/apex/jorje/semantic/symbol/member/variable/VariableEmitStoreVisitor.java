package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.expression.VariableExpression;

/**
 * Emits the store of a variable. Emission is not done by this program, so it
 * emits nothing.
 */
public final class VariableEmitStoreVisitor extends VariableVisitor.Default<Void, VariableVisitor.Context> {

    /**
     * Both arguments are ignored; every visit returns null whatever the kind of variable.
     */
    public VariableEmitStoreVisitor(VariableExpression expression, Emitter emitter) {
    }

    @Override
    protected Void _default(Variable variable, VariableVisitor.Context context) {
        return null;
    }
}
