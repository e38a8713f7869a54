/*
 * Represents a prefix operator applied to one operand. The constructor builds the operand as a
 * store node only for increment and decrement, which write back, and as a plain node otherwise.
 * Validation checks the operand type against the operator and gives the result the operand's type
 * unchanged.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.PrefixOp;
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
 * A prefix operator: sign, not, complement, or increment and decrement, which also store.
 */
public class PrefixExpression extends Expression {
    private final Location loc;
    private final PrefixOp op;
    private final Expression expression;

    public PrefixExpression(AstNode definingNode, Expr.PrefixExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.op = expr.op;
        // Choosing the store form for ++ and -- makes the operand resolve as an assignment target;
        // sign, not and complement only read it.
        this.expression = op.isIncOrDec() ? AstNodes.get().createStore(this, expr.expr) : AstNodes.get().create(this, expr.expr);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            expression.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        if (validateChildren(symbols, scope, ImmutableList.of(expression))) {
            return;
        }
        TypeInfo type = expression.getType();
        // NOT needs Boolean, and BITWISE_COMPLEMENT needs Integer or Long. Every other operator,
        // meaning the signs, increment and decrement, needs one of the four numeric types. So ~ on
        // a Double fails, while - on a Double passes.
        boolean valid = op == PrefixOp.NOT ? OperatorTypes.is(type, TypeInfos.BOOLEAN)
                : op == PrefixOp.BITWISE_COMPLEMENT ? OperatorTypes.isIntegral(type)
                : OperatorTypes.isNumeric(type);
        if (!valid) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.operand.type", op, type));
            return;
        }
        // There is no widening: -x on an Integer stays Integer, and !b stays Boolean.
        setType(type);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public PrefixOp getOp() {
        return op;
    }
}
