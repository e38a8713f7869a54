/*
 * Models a Trigger.name context variable as a leaf node. Validation lowercases the name to pick
 * its type, and the record type comes from walking up to the enclosing trigger. An unknown name is
 * reported as a missing variable.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.statement.Statement;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.collect.ImmutableList;

import java.util.Locale;

/**
 * Trigger.name: a trigger context variable. The records are of the trigger's sObject, or any
 * sObject outside a trigger.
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
        TypeInfo records = getTarget();
        TypeInfo type;
        // Locale.ROOT keeps lowercasing free of locale rules, so NewMap becomes newmap and yields
        // Map<Id, records>.
        switch (name.getValue().toLowerCase(Locale.ROOT)) {
            case "new":
            case "old":
                type = TypeInfos.list(records);
                break;
            case "newmap":
            case "oldmap":
                type = TypeInfos.map(TypeInfos.ID, records);
                break;
            case "size":
                type = TypeInfos.INTEGER;
                break;
            case "isexecuting":
            case "isinsert":
            case "isupdate":
            case "isdelete":
            case "isundelete":
            case "isbefore":
            case "isafter":
                type = TypeInfos.BOOLEAN;
                break;
            default:
                // operationType is the only name resolved by lookup, as System.TriggerOperation
                // from the defining type; any other unlisted name yields null.
                type = name.getValue().equalsIgnoreCase("operationType")
                        ? symbols.lookupTypeInfo(getDefiningType(), ImmutableList.of("System", "TriggerOperation")) : null;
        }
        // A null type gives a missing-variable message for Trigger.<name>; with a null start type
        // the message holds only that text.
        if (type == null) {
            scope.getErrors().markInvalid(this, VariableErrorMessageOverride.get(symbols, getDefiningType(), null,
                    "Trigger." + name.getValue()));
            return;
        }
        setType(type);
    }

    private TypeInfo getTarget() {
        AstNode node = getDefiningNode();
        // Climbs through enclosing expressions and statements until the first node that is
        // neither.
        while (node instanceof Expression || node instanceof Statement) {
            node = node instanceof Expression ? ((Expression) node).getDefiningNode() : ((Statement) node).getDefiningNode();
        }
        // The trigger's target type is used only when that node is a UserTrigger with a target;
        // any other case falls back to SObject.
        return node instanceof UserTrigger && ((UserTrigger) node).getTargetType() != null
                ? ((UserTrigger) node).getTargetType() : TypeInfos.SOBJECT;
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public String getName() {
        // Returned as written, with its original case.
        return name.getValue();
    }
}
