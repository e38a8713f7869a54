/*
 * Represents x++ or x--. The operand is built as a store node because the operator writes back to
 * it. Validation first validates the operand, then requires it to be Integer, Long, Double or
 * Decimal, and gives the expression the operand's type.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.PostfixOp;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

/**
 * A postfix increment or decrement, which loads and stores its operand.
 */
public class PostfixExpression extends Expression {
    private final Location loc;
    private final Expression expression;
    private final PostfixOp op;

    public PostfixExpression(AstNode definingNode, Expr.PostfixExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        // Uses createStore rather than create, so the operand is resolved as something assigned to
        // and not only read.
        this.expression = AstNodes.get().createStore(this, expr.expr);
        this.op = expr.op;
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
        // A non-numeric operand, such as a String in s++, is reported with the operator and the
        // type. A null type also fails, since the numeric check rejects null.
        if (!OperatorTypes.isNumeric(expression.getType())) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.operand.type", op, expression.getType()));
            return;
        }
        // The result keeps the operand's type without widening: a Long stays Long.
        setType(expression.getType());
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public PostfixOp getOp() {
        return op;
    }
}
