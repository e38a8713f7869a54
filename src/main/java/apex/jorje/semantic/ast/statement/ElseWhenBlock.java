/*
 * Node for the else branch of a switch, built only with a SwitchStatement as its parent, since the
 * constructor is package-private and takes one. It wraps the branch body in a block and copies
 * that block's returnable flag.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.WhenBlock;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * when else block.
 */
public class ElseWhenBlock extends Statement {
    private final BlockStatement block;

    ElseWhenBlock(SwitchStatement definingNode, WhenBlock.ElseWhen when) {
        super(definingNode);
        this.block = BlockStatement.builder().setDefiningNode(this).setStmnt(when.stmnt).build();
        // SwitchStatement reads this flag when it decides whether the whole switch is returnable.
        setReturnable(block);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            block.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        block.validate(symbols, scope);
        markInvalidIfAny(scope, block);
    }

    @Override
    public Location getLoc() {
        // Reports the block's location, as it stores none itself.
        return block.getLoc();
    }
}
