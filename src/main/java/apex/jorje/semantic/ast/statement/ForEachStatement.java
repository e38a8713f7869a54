package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.TypeLookup;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.LocalVariableScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * for (Type name : expression) statement; the loop variable is its local, and its name a store.
 */
public class ForEachStatement extends Statement {
    private final Location loc;
    private final LocalVariableScope locals = new LocalVariableScope();
    private final TypeRef typeRef;
    private final Identifier name;
    private final Expression expression;
    private final VariableExpression variable;
    private final BlockStatement body;

    public ForEachStatement(AstNode definingNode, Stmnt.ForEachStmnt stmnt) {
        super(definingNode);
        this.loc = stmnt.loc;
        this.typeRef = stmnt.type;
        this.name = stmnt.name;
        this.expression = AstNodes.get().create(this, stmnt.expr);
        this.variable = VariableExpression.createStore(this,
                new Expr.VariableExpr(name.getLoc(), Optional.empty(), false, ImmutableList.of(name)));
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
        scope.pushLocals(locals);
        try {
            scope.addLocal(new LocalInfo(getDefiningType(), name, TypeLookup.resolve(this, typeRef, symbols,
                    scope.getErrors()), null));
            variable.validate(symbols, scope);
            body.validate(symbols, scope);
        } finally {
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
