package apex.jorje.semantic.ast.expression;

import apex.common.base.Result;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Resolves this(...) and super(...) calls to a constructor of the target type.
 */
final class ConstructorCalls {

    private ConstructorCalls() {
    }

    /**
     * Empty, after the error is recorded, when the type is null (no super type) or no constructor
     * takes the arguments.
     */
    static Optional<MethodInfo> resolve(Expression call, TypeInfo target, List<Expression> parameters,
            SymbolResolver symbols, ValidationScope scope) {
        if (call.validateChildren(symbols, scope, parameters)) {
            return Optional.empty();
        }
        if (target == null) {
            scope.getErrors().markInvalid(call, I18nSupport.getLabel("no.super.type", call.getDefiningType()));
            return Optional.empty();
        }
        Result<MethodInfo> result = symbols.lookupMethodInfo(call.getDefiningType(), IdentifierContext.NONE, target,
                "<init>", parameters.stream().map(Expression::getType).collect(Collectors.toList()));
        if (result.hasError()) {
            scope.getErrors().markInvalid(call, result.getError());
            return Optional.empty();
        }
        return Optional.of(result.get());
    }
}
