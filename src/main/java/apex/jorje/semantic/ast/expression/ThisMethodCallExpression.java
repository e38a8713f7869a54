package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import java.util.List;
import java.util.Optional;

/**
 * this(...): a call of another constructor of the same type.
 */
public class ThisMethodCallExpression extends Expression {
    private final Location loc;
    private final List<Expression> parameters;
    private Optional<MethodInfo> method = Optional.empty();

    public ThisMethodCallExpression(AstNode definingNode, Expr.ThisMethodCallExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.parameters = AstNodes.get().createExpressions(this, expr.inputParameters);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            parameters.forEach(parameter -> parameter.traverse(visitor, scope));
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        method = ConstructorCalls.resolve(this, getDefiningType(), parameters, symbols, scope);
        method.ifPresent(constructor -> setType(constructor.getReturnType()));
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
