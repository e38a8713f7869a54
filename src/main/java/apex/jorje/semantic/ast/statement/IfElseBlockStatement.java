/*
 * Node for a whole if, else-if, else chain: one IfBlockStatement for each if or else-if, plus an
 * optional else block. Its location spans from the first if branch to the else block, or to the
 * last if branch when there is no else. Traversal and validation go through the branches in order
 * and take the else last. The chain is marked invalid if any branch or the else is.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.LocalVariableScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * if ... else if ... else. It is returnable when it has an else and every branch is. It declares
 * no locals of its own: those of its branches belong to their blocks.
 */
public class IfElseBlockStatement extends Statement {
    private final List<IfBlockStatement> ifBlocks;
    private final Optional<BlockStatement> elseStatement;
    /**
     * Exposed through getLocals; nothing in this class adds to it.
     */
    private final LocalVariableScope locals = new LocalVariableScope();
    private final Location loc;

    public IfElseBlockStatement(AstNode definingNode, Stmnt.IfElseStmnt stmnt) {
        super(definingNode);
        this.ifBlocks = stmnt.ifBlocks.stream().map(ifBlock -> new IfBlockStatement(this, ifBlock))
                .collect(Collectors.toList());
        this.elseStatement = stmnt.elseBlock.map(elseBlock ->
                BlockStatement.builder().setDefiningNode(this).setStmnt(elseBlock.stmnt).build());
        // ifBlocks.get(0) requires at least one if branch. For if (a) x; else y; the span runs
        // from the start of the if to the end of y.
        this.loc = Locations.from(ifBlocks.get(0).getLoc(),
                elseStatement.map(BlockStatement::getLoc).orElse(Iterables.getLast(ifBlocks).getLoc()));
        // Without an else, the flag stays false. With one, all if branches and the else must be
        // returnable.
        if (elseStatement.isPresent()) {
            // toArray into an array one slot longer than the list writes null into the extra slot,
            // and the next line replaces it. For two if branches the array is [if, else-if, else].
            Statement[] branches = ifBlocks.toArray(new Statement[ifBlocks.size() + 1]);
            branches[ifBlocks.size()] = elseStatement.get();
            setReturnable(branches);
        }
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            ifBlocks.forEach(ifBlock -> ifBlock.traverse(visitor, scope));
            elseStatement.ifPresent(statement -> statement.traverse(visitor, scope));
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        ifBlocks.forEach(ifBlock -> ifBlock.validate(symbols, scope));
        elseStatement.ifPresent(statement -> statement.validate(symbols, scope));
        markInvalidIfAny(scope, ifBlocks);
        elseStatement.ifPresent(statement -> markInvalidIfAny(scope, statement));
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public List<IfBlockStatement> getIfBlocks() {
        return ifBlocks;
    }

    public boolean hasElseStatement() {
        return elseStatement.isPresent();
    }

    public LocalVariableScope getLocals() {
        return locals;
    }
}
