/*
 * Node for a classic for loop built from five parts: optional declarations, init expressions, an
 * optional condition, update expressions and the body, each with this node as parent. Validation
 * pushes the loop's local scope around all five parts, so names declared in init are in scope for
 * the condition, updates and body, and pops it afterwards. Traversal visits the parts in the same
 * order, which is the written order: updates come before the body.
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
import apex.jorje.semantic.symbol.member.variable.LocalVariableScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import java.util.List;
import java.util.Optional;

/**
 * for (init; condition; updates) statement; the variables declared in init are its locals.
 */
public class ForLoopStatement extends Statement {
    private final Location loc;
    private final LocalVariableScope locals = new LocalVariableScope();
    /**
     * Empty when the init section declares no variables, as in for (i = 0; ...) or for (;;).
     */
    private final Optional<VariableDeclarationStatements> declarations;
    private final List<Expression> initExpressions;
    private final Expression condition;
    private final List<Expression> updates;
    private final BlockStatement body;

    public ForLoopStatement(AstNode definingNode, Stmnt.ForLoop stmnt) {
        super(definingNode);
        this.loc = stmnt.loc;
        this.declarations = stmnt.variableDecls.map(decls -> new VariableDeclarationStatements(this, decls.loc, decls));
        this.initExpressions = AstNodes.get().createExpressions(this, stmnt.initExprs);
        // A missing condition becomes NOOP, which Conditions accepts, so for (;;) validates.
        this.condition = stmnt.condition.map(expr -> AstNodes.get().create(this, expr)).orElse(Expression.NOOP);
        this.updates = AstNodes.get().createExpressions(this, stmnt.updates);
        // setReturnable is never called here, so the loop is not returnable whatever its body.
        this.body = BlockStatement.builder().setDefiningNode(this).setStmnt(stmnt.stmnt).build();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            declarations.ifPresent(statement -> statement.traverse(visitor, scope));
            initExpressions.forEach(expression -> expression.traverse(visitor, scope));
            condition.traverse(visitor, scope);
            updates.forEach(expression -> expression.traverse(visitor, scope));
            body.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // Pushed before the declarations, so they are validated with this loop's scope on top.
        scope.pushLocals(locals);
        try {
            declarations.ifPresent(statement -> statement.validate(symbols, scope));
            initExpressions.forEach(expression -> expression.validate(symbols, scope));
            Conditions.validate(condition, symbols, scope);
            updates.forEach(expression -> expression.validate(symbols, scope));
            body.validate(symbols, scope);
        } finally {
            // Matches the push even when validation throws.
            scope.popLocals();
        }
        // The invalid checks are split by shape: an Optional, two lists, then two single nodes.
        // Any invalid part marks the loop invalid.
        declarations.ifPresent(statement -> markInvalidIfAny(scope, statement));
        markInvalidIfAny(scope, initExpressions);
        markInvalidIfAny(scope, updates);
        markInvalidIfAny(scope, condition, body);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public BlockStatement getBody() {
        return body;
    }

    public LocalVariableScope getLocals() {
        return locals;
    }
}
