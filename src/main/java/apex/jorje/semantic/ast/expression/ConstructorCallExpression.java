/*
 * Shared base for calls of another constructor. It builds the argument nodes; on validate it
 * resolves a constructor on the type its subclass names and takes that constructor's return type
 * as its own. On any failure (an invalid argument, a missing target or a failed lookup), method
 * stays empty and the node's type stays null.
 */
package apex.jorje.semantic.ast.expression;

import apex.common.base.Result;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * this(...) or super(...): a call of a constructor of the target type.
 */
public abstract class ConstructorCallExpression extends Expression {
    private final Location loc;
    final List<Expression> parameters;
    /**
     * Empty until validate finds a constructor; each call of validate replaces it.
     */
    private Optional<MethodInfo> method = Optional.empty();

    ConstructorCallExpression(AstNode definingNode, Location loc, List<Expr> parameters) {
        super(definingNode);
        this.loc = loc;
        this.parameters = AstNodes.get().createExpressions(this, parameters);
    }

    /**
     * The type whose constructor is called; null when there is none (no super type).
     */
    abstract TypeInfo getTarget();

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        method = resolve(symbols, scope);
        method.ifPresent(constructor -> setType(constructor.getReturnType()));
    }

    private Optional<MethodInfo> resolve(SymbolResolver symbols, ValidationScope scope) {
        // The arguments are validated first because the lookup needs their types.
        if (validateChildren(symbols, scope, parameters)) {
            return Optional.empty();
        }
        TypeInfo target = getTarget();
        if (target == null) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("no.super.type", getDefiningType()));
            return Optional.empty();
        }
        // Constructors are looked up under the name <init>, with no identifier context and the
        // argument types in order, for example (Integer, String) for an Integer argument followed
        // by a String one.
        Result<MethodInfo> result = symbols.lookupMethodInfo(getDefiningType(), IdentifierContext.NONE, target,
                "<init>", parameters.stream().map(Expression::getType).collect(Collectors.toList()));
        if (result.hasError()) {
            // The lookup's own error is reported against this node.
            scope.getErrors().markInvalid(this, result.getError());
            return Optional.empty();
        }
        return Optional.of(result.get());
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public int getNumParameters() {
        return parameters.size();
    }

    public Optional<MethodInfo> getMethod() {
        return method;
    }
}
