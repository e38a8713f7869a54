/*
 * Builds and validates a binary operator node; OperatorTypes derives its result type from the
 * operator and both operand types. The public constructor builds both operands from syntax. The
 * package constructor, used by AssignmentExpression, receives an already built left node and
 * builds only the right one. Validation checks both operands first, then asks OperatorTypes.binary
 * for a result type. When there is none, it reports the operator together with both operand types.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.BinaryOp;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

/**
 * An arithmetic, bitwise or shift expression.
 */
public class BinaryExpression extends Expression {
    private final Location loc;
    private final Expression left;
    private final BinaryOp op;
    private final Expression right;

    public BinaryExpression(AstNode definingNode, Expr.BinaryExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.left = AstNodes.get().create(this, expr.left);
        this.op = expr.op;
        this.right = AstNodes.get().create(this, expr.right);
    }

    /**
     * The right side of a compound assignment: its left operand is the assignment's own target.
     */
    BinaryExpression(AstNode definingNode, Location loc, Expression left, BinaryOp op, Expr right) {
        super(definingNode);
        this.loc = loc;
        // The left node is shared with the assignment and not rebuilt, so its defining node stays
        // the assignment.
        this.left = left;
        this.op = op;
        this.right = AstNodes.get().create(this, right);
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
        if (validateChildren(symbols, scope, ImmutableList.of(left, right))) {
            return;
        }
        TypeInfo type = OperatorTypes.binary(op, left.getType(), right.getType());
        // A null result means OperatorTypes has no rule for this operator and these operand types;
        // this node then keeps a null type.
        if (type == null) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.operand.types", op, left.getType(),
                    right.getType()));
            return;
        }
        setType(type);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public Expression getLeft() {
        return left;
    }

    public BinaryOp getOp() {
        return op;
    }
}
