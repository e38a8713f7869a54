package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;

/**
 * Trigger.name: a static variable of the System.Trigger type.
 */
public class TriggerVariableExpression extends Expression {
    private final Location loc;
    private final Identifier name;

    public TriggerVariableExpression(AstNode definingNode, Expr.TriggerVariableExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.name = expr.variable;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        TypeInfo trigger = symbols.lookupTypeInfo(getDefiningType(), ImmutableList.of("Trigger"));
        Variable variable = trigger == null ? null : symbols.lookupVariableInfo(getDefiningType(), ReferenceType.LOAD,
                IdentifierContext.STATIC, trigger, name);
        if (variable == null) {
            scope.getErrors().markInvalid(this, VariableErrorMessageOverride.get(symbols, getDefiningType(), trigger,
                    name.getValue()));
            return;
        }
        setType(variable.getType());
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public String getName() {
        return name.getValue();
    }
}
