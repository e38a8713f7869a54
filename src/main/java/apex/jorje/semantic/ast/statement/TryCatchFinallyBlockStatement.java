/*
 * Builds the try, catch and finally children of a try statement from the parsed form and keeps
 * them in source order, for both traversal and validation. The returnable flag is worked out once,
 * in the constructor, from the flags the children already hold. Validation runs all the children
 * before any invalid check, and this node becomes invalid when any catch block or either of the
 * other two blocks is.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import java.util.List;
import java.util.stream.Collectors;

/**
 * try ... catch ... finally. Without a finally its finally block is empty, so every traversal
 * visits one. Returnable when the try and every catch are, or when the finally is.
 */
public class TryCatchFinallyBlockStatement extends Statement {
    private final Location loc;
    private final BlockStatement tryBlock;
    private final List<CatchBlockStatement> catchBlocks;
    private final BlockStatement finallyBlock;

    public TryCatchFinallyBlockStatement(AstNode definingNode, Stmnt.TryCatchFinallyBlock stmnt) {
        super(definingNode);
        this.loc = stmnt.loc;
        this.tryBlock = BlockStatement.builder().setDefiningNode(this).setStmnt(stmnt.tryBlock).build();
        this.catchBlocks = stmnt.catchBlocks.stream().map(catchBlock -> new CatchBlockStatement(this, catchBlock))
                .collect(Collectors.toList());
        this.finallyBlock = BlockStatement.builder().setDefiningNode(this)
                .setStmnt(stmnt.finallyBlock.map(finallyBlock -> finallyBlock.stmnt).orElse(null)).build();
        // toArray is given an array one slot longer than the list, so the catch blocks fill the
        // front and the last slot is left for the try block. With two catches, paths ends up as
        // [catch0, catch1, try]. With no catches, it holds only the try block, and the try alone
        // decides.
        Statement[] paths = catchBlocks.toArray(new Statement[catchBlocks.size() + 1]);
        paths[catchBlocks.size()] = tryBlock;
        setReturnable(paths);
        // This is only called when the finally block is returnable, so a finally that is not
        // returnable leaves the result from the try and catch paths in place.
        if (finallyBlock.isReturnable()) {
            setReturnable(finallyBlock);
        }
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            tryBlock.traverse(visitor, scope);
            catchBlocks.forEach(catchBlock -> catchBlock.traverse(visitor, scope));
            finallyBlock.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // All three children are validated before either invalid check, so every block is checked
        // even when an earlier one has errors.
        tryBlock.validate(symbols, scope);
        catchBlocks.forEach(catchBlock -> catchBlock.validate(symbols, scope));
        finallyBlock.validate(symbols, scope);
        // The catch blocks are passed as a list and the other two blocks as separate arguments;
        // either call can mark this node invalid.
        markInvalidIfAny(scope, catchBlocks);
        markInvalidIfAny(scope, tryBlock, finallyBlock);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /**
     * Returns the field built in the constructor itself, not a copy.
     */
    public List<CatchBlockStatement> getCatchBlocks() {
        return catchBlocks;
    }
}
