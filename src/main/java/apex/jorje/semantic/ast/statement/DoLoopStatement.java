/*
 * Node for a do-while loop: the body is wrapped as a block and the condition is converted from the
 * parsed tree, and this node owns both. Traversal and validation follow source order, body then
 * condition. The condition goes through Conditions, so a non-Boolean type is reported on it.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * do statement while (condition); returnable when its body is, as the body always runs.
 */
public class DoLoopStatement extends Statement {
    private final Location loc;
    private final BlockStatement body;
    private final Expression condition;

    public DoLoopStatement(AstNode definingNode, Stmnt.DoLoop stmnt) {
        super(definingNode);
        this.loc = stmnt.loc;
        this.body = BlockStatement.builder().setDefiningNode(this).setStmnt(stmnt.stmnt).build();
        this.condition = AstNodes.get().create(this, stmnt.condition);
        // Must come after the body is built, since setReturnable reads the body's flag. A body
        // that ends in return therefore makes the loop returnable.
        setReturnable(body);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            body.traverse(visitor, scope);
            condition.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        body.validate(symbols, scope);
        Conditions.validate(condition, symbols, scope);
        // Runs last, after both parts have left their invalid marks.
        markInvalidIfAny(scope, body, condition);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
