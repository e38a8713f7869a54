/*
 * Represents a value-matching branch of a switch. Each parsed case becomes either a literal-case
 * node or an identifier-case node, chosen by the parsed case's kind, and the branch's block is
 * built alongside them. Traversal and validation both handle the cases first, in source order, and
 * then the block. The branch is invalid when any case or the block is.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.WhenBlock;
import apex.jorje.data.ast.WhenCase;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import java.util.List;
import java.util.stream.Collectors;

/**
 * when value1, value2 block: literal values, or enum values by name.
 */
public class ValueWhenBlock extends Statement {
    private final List<AstNode> whenCases;
    private final BlockStatement block;

    ValueWhenBlock(SwitchStatement definingNode, WhenBlock.ValueWhen when) {
        super(definingNode);
        // match dispatches on the parsed case's kind. A literal becomes a LiteralCase whose
        // defining node is this block. An identifier becomes an IdentifierCase that also keeps the
        // enclosing switch.
        this.whenCases = when.whenCases.stream().map(whenCase -> whenCase.match(new WhenCase.MatchBlock<AstNode>() {
            @Override
            public AstNode _case(WhenCase.LiteralCase literalCase) {
                return new WhenCases.LiteralCase(ValueWhenBlock.this, literalCase);
            }

            @Override
            public AstNode _case(WhenCase.IdentifierCase identifierCase) {
                // Both nodes are passed for a reason. This block answers getDefiningType, and the
                // switch supplies the expression type in which the identifier is looked up during
                // validation.
                return new WhenCases.IdentifierCase(ValueWhenBlock.this, definingNode, identifierCase);
            }
        })).collect(Collectors.toList());
        this.block = BlockStatement.builder().setDefiningNode(this).setStmnt(when.stmnt).build();
        // Only the block decides the returnable flag; the case values do not.
        setReturnable(block);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            whenCases.forEach(whenCase -> whenCase.traverse(visitor, scope));
            block.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // All cases and the block are validated before either invalid check, so an invalid case
        // does not stop the block from being checked.
        whenCases.forEach(whenCase -> whenCase.validate(symbols, scope));
        block.validate(symbols, scope);
        markInvalidIfAny(scope, whenCases);
        markInvalidIfAny(scope, block);
    }

    @Override
    public Location getLoc() {
        return block.getLoc();
    }
}
