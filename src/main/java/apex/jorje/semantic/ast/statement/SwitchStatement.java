/*
 * Node for a switch statement: the switched expression plus one node per when block. Each block is
 * built by dispatching on the parsed block's kind through a MatchBlock, giving ValueWhenBlock,
 * TypeWhenBlock or ElseWhenBlock in source order. Traversal and validation handle the expression
 * first and then each when block. The switch is returnable only when a when else exists and every
 * when block, the else included, is returnable.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.WhenBlock;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import java.util.List;
import java.util.stream.Collectors;

/**
 * switch on expression { when ... }. Returnable when it has a when else and every when block is.
 */
public class SwitchStatement extends Statement {
    private final Location loc;
    private final Expression expression;
    private final List<Statement> whenBlocks;

    public SwitchStatement(AstNode definingNode, Stmnt.SwitchStmnt stmnt) {
        super(definingNode);
        this.loc = stmnt.loc;
        this.expression = AstNodes.get().create(this, stmnt.expr);
        // Each _case passes SwitchStatement.this, because a plain this inside the anonymous class
        // would be the matcher.
        this.whenBlocks = stmnt.whenBlocks.stream().map(whenBlock -> whenBlock.match(new WhenBlock.MatchBlock<Statement>() {
            @Override
            public Statement _case(WhenBlock.ValueWhen when) {
                return new ValueWhenBlock(SwitchStatement.this, when);
            }

            @Override
            public Statement _case(WhenBlock.TypeWhen when) {
                return new TypeWhenBlock(SwitchStatement.this, when);
            }

            @Override
            public Statement _case(WhenBlock.ElseWhen when) {
                return new ElseWhenBlock(SwitchStatement.this, when);
            }
        })).collect(Collectors.toList());
        // Without a when else the flag stays false. For example, when 1 return a; when else return
        // b; is returnable, but the same switch without the else is not.
        if (whenBlocks.stream().anyMatch(ElseWhenBlock.class::isInstance)) {
            setReturnable(whenBlocks.toArray(new Statement[0]));
        }
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            expression.traverse(visitor, scope);
            whenBlocks.forEach(whenBlock -> whenBlock.traverse(visitor, scope));
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        expression.validate(symbols, scope);
        whenBlocks.forEach(whenBlock -> whenBlock.validate(symbols, scope));
        // Checked in a different order from validation, but both the when blocks and the
        // expression are checked, so any invalid one marks the switch.
        markInvalidIfAny(scope, whenBlocks);
        markInvalidIfAny(scope, expression);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public Expression getExpression() {
        return expression;
    }
}
