/*
 * Node for one if branch, made of a condition and its body block, created by a caller in the same
 * package because the constructor is package-private. It is returnable exactly when its body is,
 * and IfElseBlockStatement combines that flag across branches. The condition is checked for
 * Boolean type through Conditions before the body is validated.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.IfBlock;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * One if (condition) statement of an if/else chain.
 */
public class IfBlockStatement extends Statement {
    private final Location loc;
    private final Expression condition;
    private final BlockStatement body;

    IfBlockStatement(AstNode definingNode, IfBlock ifBlock) {
        super(definingNode);
        this.loc = ifBlock.loc;
        this.condition = AstNodes.get().create(this, ifBlock.expr);
        this.body = BlockStatement.builder().setDefiningNode(this).setStmnt(ifBlock.stmnt).build();
        // Must follow building the body, since the flag is copied from it.
        setReturnable(body);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            condition.traverse(visitor, scope);
            body.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        Conditions.validate(condition, symbols, scope);
        body.validate(symbols, scope);
        // An error in the condition or the body marks the branch invalid, which lets the enclosing
        // chain mark itself in turn.
        markInvalidIfAny(scope, condition, body);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
