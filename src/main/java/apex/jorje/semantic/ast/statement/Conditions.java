/*
 * Checks a loop or if condition in two steps: the expression validates itself first, and only then
 * is its type compared with Boolean, so the type is read after the expression has been resolved.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.I18nSupport;

/**
 * Validates the conditions of if statements and loops, which must be Boolean.
 */
final class Conditions {

    private Conditions() {
    }

    static void validate(Expression condition, SymbolResolver symbols, ValidationScope scope) {
        condition.validate(symbols, scope);
        // NOOP stands for an absent condition, as in for (;;), and passes. A condition already
        // marked invalid gets no second error, so one mistake is reported once.
        if (condition != Expression.NOOP && !scope.getErrors().isInvalid(condition)
                && !TypeInfoEquivalence.isEquivalent(condition.getType(), TypeInfos.BOOLEAN)) {
            scope.getErrors().markInvalid(condition, I18nSupport.getLabel("invalid.condition.type", condition.getType()));
        }
    }
}
