/*
 * Node for a runAs block holding its argument expressions and its body block. Arguments are
 * traversed and validated before the block. Any invalid argument, or an invalid block, marks the
 * statement invalid. Returnability comes from the block alone, so a runAs whose body ends in
 * return counts as returning.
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

import java.util.List;

/**
 * System.runAs(user) block.
 */
public class RunAsBlockStatement extends Statement {
    private final Location loc;
    private final List<Expression> inputParameters;
    private final BlockStatement block;

    public RunAsBlockStatement(AstNode definingNode, Stmnt.RunAsBlock stmnt) {
        super(definingNode);
        this.loc = stmnt.loc;
        // Each argument is checked only by its own validation; nothing here checks their count or
        // type.
        this.inputParameters = AstNodes.get().createExpressions(this, stmnt.inputParameters);
        this.block = BlockStatement.builder().setDefiningNode(this).setStmnt(stmnt.stmnt).build();
        setReturnable(block);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            inputParameters.forEach(parameter -> parameter.traverse(visitor, scope));
            block.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        inputParameters.forEach(parameter -> parameter.validate(symbols, scope));
        block.validate(symbols, scope);
        markInvalidIfAny(scope, inputParameters);
        // A second call because the block is a single node while the arguments are a list. Either
        // one failing marks the statement.
        markInvalidIfAny(scope, block);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
