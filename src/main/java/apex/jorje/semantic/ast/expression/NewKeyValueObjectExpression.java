/*
 * Builds an sObject from name = value pairs. The constructor keeps the written pairs and makes
 * child expressions from their values in the same order, so values.get(i) belongs to
 * keyValues.get(i). Validation resolves the type, validates the values, then checks that each name
 * is a field that can be stored on that type, stopping at the first unknown name. The node gets
 * the resolved type only when every name is found.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NameValueParameter;
import apex.jorje.data.ast.NewObject;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.TypeLookup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;
import java.util.stream.Collectors;

/**
 * new Account(Name = 'x'): an sObject with fields set by name.
 */
public class NewKeyValueObjectExpression extends Expression {
    private final Location loc;
    private final TypeRef typeRef;
    private final List<NameValueParameter> keyValues;
    private final List<Expression> values;

    public NewKeyValueObjectExpression(AstNode definingNode, Expr.NewExpr expr, NewObject.NewKeyValue creator) {
        super(definingNode);
        this.loc = expr.loc;
        this.typeRef = creator.type;
        this.keyValues = creator.keyValues;
        this.values = AstNodes.get().createExpressions(this,
                keyValues.stream().map(keyValue -> keyValue.value).collect(Collectors.toList()));
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            values.forEach(value -> value.traverse(visitor, scope));
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        TypeInfo type = TypeLookup.resolve(this, typeRef, symbols, scope.getErrors());
        // Stops without a message of its own when a value is invalid or the type did not resolve;
        // the type lookup was given the error list.
        if (validateChildren(symbols, scope, values) || !type.isResolved()) {
            return;
        }
        for (NameValueParameter keyValue : keyValues) {
            // Each name is looked up as a store in object context, as a field assignment on an
            // instance would be; the values are not checked against the field types here.
            if (symbols.lookupVariableInfo(getDefiningType(), ReferenceType.STORE, IdentifierContext.OBJECT, type,
                    keyValue.name) == null) {
                // Only the first unknown name is reported: with Name = 'x', Foo = 1 and no field
                // Foo, the error names Foo.
                scope.getErrors().markInvalid(this, VariableErrorMessageOverride.get(symbols, getDefiningType(), type,
                        keyValue.name.getValue()));
                return;
            }
        }
        setType(type);
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public TypeRef getTypeRef() {
        return typeRef;
    }
}
