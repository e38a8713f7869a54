/*
 * Represents one variable of a local declaration, sharing the type and modifiers of its parent
 * group; the parent must resolve that type before this node validates. Its children are the
 * initializer, or Expression.NOOP when there is none, and a store expression built from the name.
 * Validation checks the initializer, declares the local, then validates the store. So the store
 * can bind to the new local, but the initializer is checked before the name is in scope.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.VariableDecl;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * One declared local. Its name is also a store of the initial value, so the declaration counts
 * among the uses of the local. The location is the name's.
 */
public class VariableDeclaration extends Statement {
    private final VariableDeclarationStatements declarations;
    private final Identifier name;
    private final Expression assignment;
    private final VariableExpression variable;
    private LocalInfo localInfo;

    VariableDeclaration(VariableDeclarationStatements declarations, VariableDecl decl) {
        super(declarations);
        this.declarations = declarations;
        this.name = decl.name;
        // Using Expression.NOOP when there is no initializer lets traverse and validate call it
        // without a null check.
        this.assignment = decl.assignment.map(expr -> AstNodes.get().create(this, expr)).orElse(Expression.NOOP);
        // The store expression is built from the name alone. It carries the name's location, an
        // empty qualifier and a one-element name list.
        this.variable = VariableExpression.createStore(this,
                new Expr.VariableExpr(name.getLoc(), Optional.empty(), false, ImmutableList.of(name)));
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            assignment.traverse(visitor, scope);
            variable.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // This runs before addLocal, so in Integer a = a + 1 the a on the right cannot bind to the
        // local being declared here.
        assignment.validate(symbols, scope);
        // declarations.getType() is set only by the parent's validate, so this must run after it.
        // A fresh LocalInfo replaces any earlier one on each call.
        localInfo = new LocalInfo(getDefiningType(), name, declarations.getType(),
                declarations.getModifiers().getModifiers());
        // When addLocal returns false, a duplicate-variable error naming the variable is recorded
        // on this node, and validation carries on with the store expression.
        if (!scope.addLocal(localInfo)) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("duplicate.variable", name.getValue()));
        }
        // This comes after addLocal, so the store's lookup can find the local just added.
        variable.validate(symbols, scope);
        // The duplicate error above marks this node directly; this call adds invalidity that comes
        // from the two children.
        markInvalidIfAny(scope, assignment, variable);
    }

    @Override
    public Location getLoc() {
        return name.getLoc();
    }

    public LocalInfo getLocalInfo() {
        // Null until validate has run.
        return localInfo;
    }

    public Expression getAssignment() {
        return assignment;
    }

    public TypeRef getTypeNameUsed() {
        return declarations.getTypeRef();
    }

    public TypeInfo getTypeInfoUsed() {
        return declarations.getType();
    }
}
