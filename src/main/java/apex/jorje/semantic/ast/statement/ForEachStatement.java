/*
 * Node for a for-each loop holding three parts: the iterated expression, the loop variable as a
 * one-declarator local declaration with no initializer, and the body block. The expression is
 * validated before the loop's local scope is pushed. That scope is on top only while the variable
 * and the body are validated. Traversal uses the same order: expression, variable, body.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.VariableDecl;
import apex.jorje.data.ast.VariableDecls;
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
 * for (Type name : expression) statement; the loop variable is a one-variable local declaration, so
 * visitors see it and its type as they see any other.
 */
public class ForEachStatement extends Statement {
    private final Location loc;
    /**
     * Holds the loop's own locals. It is pushed only around validation of the variable and the
     * body, and it is exposed through getLocals.
     */
    private final LocalVariableScope locals = new LocalVariableScope();
    private final Expression expression;
    private final VariableDeclarationStatements variable;
    private final BlockStatement body;

    public ForEachStatement(AstNode definingNode, Stmnt.ForEachStmnt stmnt) {
        super(definingNode);
        this.loc = stmnt.loc;
        this.expression = AstNodes.get().create(this, stmnt.expr);
        // The declaration has no modifiers and no initializer. The declaration statement takes the
        // loop's location, while its parts take the location of the variable's name.
        this.variable = new VariableDeclarationStatements(this, loc, new VariableDecls(stmnt.name.getLoc(), List.of(),
                stmnt.type, List.of(new VariableDecl(stmnt.name.getLoc(), stmnt.name, Optional.empty()))));
        // setReturnable is never called here, so the loop is not returnable whatever its body.
        this.body = BlockStatement.builder().setDefiningNode(this).setStmnt(stmnt.stmnt).build();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            expression.traverse(visitor, scope);
            variable.traverse(visitor, scope);
            body.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        expression.validate(symbols, scope);
        // Pushed only after the expression is validated, so the expression is checked without this
        // loop's scope on top.
        scope.pushLocals(locals);
        try {
            variable.validate(symbols, scope);
            body.validate(symbols, scope);
        } finally {
            // Runs even when validation throws, so every push is matched by a pop and later
            // statements see the enclosing scope.
            scope.popLocals();
        }
        markInvalidIfAny(scope, expression, variable, body);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public LocalVariableScope getLocals() {
        return locals;
    }
}
