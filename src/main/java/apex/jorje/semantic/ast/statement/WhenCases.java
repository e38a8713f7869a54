/*
 * Holds the two node kinds that a value-matching switch branch uses for its case values; the
 * holder itself is never instantiated. A literal case wraps one expression child and is invalid
 * when that expression is. An identifier case has no children. During validation it looks its name
 * up as a static field of the switched expression's type and records either the field or an error.
 * Both kinds take their defining type from the node that created them.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.WhenCase;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.IdentifierContext;
import apex.jorje.semantic.ast.expression.ReferenceType;
import apex.jorje.semantic.ast.expression.VariableErrorMessageOverride;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * The values of a when block.
 */
public final class WhenCases {

    /**
     * Private, so the class serves only as a namespace for the nested case types.
     */
    private WhenCases() {
    }

    /**
     * A literal value.
     */
    public static class LiteralCase implements AstNode {
        private final AstNode definingNode;
        private final Location loc;
        private final Expression expression;

        LiteralCase(AstNode definingNode, WhenCase.LiteralCase literalCase) {
            this.definingNode = definingNode;
            this.loc = literalCase.loc;
            this.expression = AstNodes.get().create(this, literalCase.expr);
        }

        @Override
        public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
            // A true result from visit walks the literal expression; visitEnd runs either way.
            if (visitor.visit(this, scope)) {
                expression.traverse(visitor, scope);
            }
            visitor.visitEnd(this, scope);
        }

        @Override
        public void validate(SymbolResolver symbols, ValidationScope scope) {
            expression.validate(symbols, scope);
            // This case is marked only when its own expression was marked. The expression is
            // validated just above, so its mark is current.
            if (scope.getErrors().isInvalid(expression)) {
                scope.getErrors().markInvalid(this);
            }
        }

        @Override
        public TypeInfo getDefiningType() {
            return definingNode.getDefiningType();
        }

        @Override
        public Location getLoc() {
            return loc;
        }
    }

    /**
     * A value of the enum switched on, by name; its location is the name's.
     */
    public static class IdentifierCase implements AstNode {
        private final AstNode definingNode;
        /**
         * The switch whose expression type is searched for the name. It is read at validate time,
         * so the switch expression must already be validated.
         */
        private final SwitchStatement switchStatement;
        private final WhenCase.IdentifierCase identifierCase;
        /**
         * Null until validate resolves the name to a field, and it stays null when the name fails
         * to resolve.
         */
        private FieldInfo fieldInfo;

        IdentifierCase(AstNode definingNode, SwitchStatement switchStatement, WhenCase.IdentifierCase identifierCase) {
            this.definingNode = definingNode;
            this.switchStatement = switchStatement;
            this.identifierCase = identifierCase;
        }

        @Override
        public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
            // visit's return value is ignored because there are no children, so visitEnd always
            // follows at once.
            visitor.visit(this, scope);
            visitor.visitEnd(this, scope);
        }

        /**
         * Nothing is checked when the switched expression did not validate.
         */
        @Override
        public void validate(SymbolResolver symbols, ValidationScope scope) {
            // A null type leaves the case unmarked and fieldInfo null, so getFieldInfo cannot tell
            // this apart from a name that was never checked.
            TypeInfo enumType = switchStatement.getExpression().getType();
            if (enumType == null) {
                return;
            }
            // The identifier is looked up as a static load on the switched type, from this node's
            // defining type. For example, when RED on a switch over a Color value resolves
            // Color.RED.
            Variable value = symbols.lookupVariableInfo(getDefiningType(), ReferenceType.LOAD, IdentifierContext.STATIC,
                    enumType, identifierCase.identifier);
            // instanceof is false for null as well, so a failed lookup and a variable that is not
            // a field both take the error branch. The message comes from
            // VariableErrorMessageOverride for this type and name.
            if (value instanceof FieldInfo) {
                fieldInfo = (FieldInfo) value;
            } else {
                scope.getErrors().markInvalid(this, VariableErrorMessageOverride.get(symbols, getDefiningType(), enumType,
                        identifierCase.identifier.getValue()));
            }
        }

        @Override
        public TypeInfo getDefiningType() {
            return definingNode.getDefiningType();
        }

        @Override
        public Location getLoc() {
            return identifierCase.identifier.getLoc();
        }

        /**
         * The enum value named; null when it did not resolve.
         */
        public FieldInfo getFieldInfo() {
            return fieldInfo;
        }
    }
}
