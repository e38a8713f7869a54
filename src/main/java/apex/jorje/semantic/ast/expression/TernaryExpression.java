/*
 * Models condition ? a : b with three child expressions visited in order condition, true branch,
 * false branch. Validation first validates all three, then demands a Boolean condition, then types
 * the node from the two branches.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

/**
 * condition ? trueExpression : falseExpression.
 */
public class TernaryExpression extends Expression {
    private final Location loc;
    private final Expression condition;
    private final Expression trueExpression;
    private final Expression falseExpression;

    public TernaryExpression(AstNode definingNode, Expr.TernaryExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.condition = AstNodes.get().create(this, expr.condition);
        this.trueExpression = AstNodes.get().create(this, expr.trueExpr);
        this.falseExpression = AstNodes.get().create(this, expr.falseExpr);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            condition.traverse(visitor, scope);
            trueExpression.traverse(visitor, scope);
            falseExpression.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    /**
     * The type is the wider of two numbers, else that of the branch that is not null.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // When validateChildren returns true the node stays untyped and no condition check runs.
        if (validateChildren(symbols, scope, ImmutableList.of(condition, trueExpression, falseExpression))) {
            return;
        }
        // A non-Boolean condition is reported with its actual type, and the node stays untyped.
        if (!OperatorTypes.is(condition.getType(), TypeInfos.BOOLEAN)) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.condition.type", condition.getType()));
            return;
        }
        // When wider gives null, a true branch of null type yields the false branch's type, and
        // any other case yields the true branch's: null ? s : x becomes x's type, while c ? s :
        // null becomes s's type.
        TypeInfo wider = OperatorTypes.wider(trueExpression.getType(), falseExpression.getType());
        setType(wider != null ? wider : OperatorTypes.is(trueExpression.getType(), TypeInfos.NULL)
                ? falseExpression.getType() : trueExpression.getType());
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
