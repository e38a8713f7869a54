/*
 * Node for a DML statement holding the parsed expressions, each converted to a semantic expression
 * with this node as its defining node. Traversal visits them in source order, and only when the
 * visitor's visit returns true. Validation validates every expression before marking the statement
 * invalid if any of them is.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import java.util.List;

/**
 * insert, update, upsert, delete, undelete or merge of the records its expressions give.
 */
public class DmlStatement extends Statement {
    private final Location loc;
    private final List<Expression> expressions;

    public DmlStatement(AstNode definingNode, Location loc, List<Expr> expressions) {
        super(definingNode);
        this.loc = loc;
        // The conversion happens in the constructor, so the list is fixed once the node exists.
        // Passing this makes the statement the parent of each expression.
        this.expressions = AstNodes.get().createExpressions(this, expressions);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            expressions.forEach(expression -> expression.traverse(visitor, scope));
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        expressions.forEach(expression -> expression.validate(symbols, scope));
        // Runs after all expressions are validated, because it reads the invalid marks they leave.
        markInvalidIfAny(scope, expressions);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
