package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * Checks a load of a resolved variable. Every variable that resolved may be
 * read here, so the answer is always true.
 */
public final class VariableValidateLoadVisitor extends VariableVisitor.Default<Boolean, VariableVisitor.Context> {
    private static final VariableValidateLoadVisitor INSTANCE = new VariableValidateLoadVisitor();

    private VariableValidateLoadVisitor() {
    }

    /**
     * Ignores its arguments and returns the one shared instance, which holds no state.
     */
    public static VariableVisitor<Boolean, VariableVisitor.Context> create(SymbolResolver symbols,
            ValidationScope scope, VariableExpression expression) {
        return INSTANCE;
    }

    @Override
    protected Boolean _default(Variable variable, VariableVisitor.Context context) {
        // Any kind of variable passes, in any context.
        return true;
    }
}
