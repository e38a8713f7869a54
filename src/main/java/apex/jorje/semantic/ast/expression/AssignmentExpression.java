/*
 * Builds and validates an assignment node whose type is the type of its target. The target is
 * built as a store node. For a compound operator, the right side becomes a BinaryExpression that
 * reuses the same target node as its left operand, so traverse reaches that node twice: once
 * directly and once inside the right side.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.AssignmentOp;
import apex.jorje.data.ast.BinaryOp;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

/**
 * An assignment. A compound one, x += y, is built as x = x + y where the left operand of the
 * addition is the very node stored to, so the target is validated once, through the right side.
 */
public class AssignmentExpression extends Expression {
    private final Location loc;
    private final Expression left;
    private final AssignmentOp op;
    private final Expression right;

    public AssignmentExpression(AstNode definingNode, Expr.AssignmentExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.left = AstNodes.get().createStore(this, expr.left);
        this.op = expr.op;
        // The binary operator is named by dropping _EQUALS from the assignment operator's name;
        // valueOf throws IllegalArgumentException if BinaryOp has no constant with the remaining
        // name.
        this.right = op == AssignmentOp.EQUALS ? AstNodes.get().create(this, expr.right)
                : new BinaryExpression(this, expr.loc, left, BinaryOp.valueOf(op.name().replace("_EQUALS", "")), expr.right);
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
        if (validateChildren(symbols, scope, op == AssignmentOp.EQUALS ? ImmutableList.of(left, right) : ImmutableList.of(right))) {
            return;
        }
        // Only a variable or a list element can be stored to; any other target is reported, and
        // this check runs only after the children passed validation.
        if (!(left instanceof VariableExpression || left instanceof ArrayStoreExpression)) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.expression.assignment"));
            return;
        }
        // The assignment's type is the target's type, whatever the right side's type is; for
        // example, assigning to an Integer variable gives Integer.
        setType(left.getType());
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public Expression getLeft() {
        return left;
    }

    public AssignmentOp getOp() {
        return op;
    }

    public Expression getRight() {
        return right;
    }
}
