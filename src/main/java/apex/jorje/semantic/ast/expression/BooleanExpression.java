/*
 * Builds and validates a node for an operator that yields a Boolean. Both operands are built from
 * syntax and visited left then right. Validation first validates both operands and stops if either
 * is invalid.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.BooleanOp;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

/**
 * A comparison or a logical and/or; its type is Boolean.
 */
public class BooleanExpression extends Expression {
    private final Location loc;
    private final Expression left;
    private final BooleanOp op;
    private final Expression right;

    public BooleanExpression(AstNode definingNode, Expr.BooleanExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.left = AstNodes.get().create(this, expr.left);
        this.op = expr.op;
        this.right = AstNodes.get().create(this, expr.right);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            left.traverse(visitor, scope);
            right.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // An invalid operand has already caused this node to be marked invalid through
        // validateChildren.
        if (validateChildren(symbols, scope, ImmutableList.of(left, right))) {
            return;
        }
        // Only AND and OR require both operands to be Boolean. Any other operator accepts any
        // valid operand types here, so a comparison of a String with an Integer passes this check.
        if ((op == BooleanOp.AND || op == BooleanOp.OR)
                && !(OperatorTypes.is(left.getType(), TypeInfos.BOOLEAN) && OperatorTypes.is(right.getType(), TypeInfos.BOOLEAN))) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.operand.types", op, left.getType(),
                    right.getType()));
            return;
        }
        // Once the check above passes, the result is Boolean whatever the operand types are.
        setType(TypeInfos.BOOLEAN);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public BooleanOp getOp() {
        return op;
    }
}
