/*
 * Node for one declarator of a field declaration, such as b = 2 in Integer a, b = 2. It pairs the
 * Field member with its optional initializer and with a store expression built from the
 * declarator's name, so visitors walking stores meet the field here. Traversal and validation both
 * handle the initializer before the store, the order in which the assignment runs. Type queries go
 * to the field's info rather than to the written type.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.VariableDecl;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * The initialisation of one field. Its name is also a store of the initial value, so the
 * declaration counts among the uses of the field. The location is the name's.
 */
public class FieldDeclaration extends Statement {
    private final TypeRef typeRef;
    private final Field field;
    private final Expression assignment;
    private final VariableExpression variable;

    FieldDeclaration(FieldDeclarationStatements declarations, TypeRef typeRef, VariableDecl decl, Field field) {
        super(declarations);
        this.typeRef = typeRef;
        this.field = field;
        // Without an initializer the NOOP expression is used, so traverse and validate need no
        // null check.
        this.assignment = decl.assignment.map(expr -> AstNodes.get().create(this, expr)).orElse(Expression.NOOP);
        // The variable expression is built from the declarator's name alone, located at that name,
        // and wrapped as a store.
        this.variable = VariableExpression.createStore(this,
                new Expr.VariableExpr(decl.name.getLoc(), Optional.empty(), false, ImmutableList.of(decl.name)));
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
        assignment.validate(symbols, scope);
        variable.validate(symbols, scope);
        markInvalidIfAny(scope, assignment, variable);
    }

    @Override
    public Location getLoc() {
        // Uses the Field member's location, not one taken from the parsed declarator.
        return field.getLoc();
    }

    public FieldInfo getFieldInfo() {
        return field.getFieldInfo();
    }

    public Expression getAssignment() {
        return assignment;
    }

    public TypeRef getTypeNameUsed() {
        return typeRef;
    }

    public TypeInfo getTypeInfoUsed() {
        // Read from the field's info, so it gives the type as held there; getTypeNameUsed gives
        // the type as written.
        return field.getFieldInfo().getType();
    }
}
