package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.statement.ExpressionStatement;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;

/**
 * An expression. Its type is set by a successful validate and stays null otherwise.
 */
public abstract class Expression implements AstNode {
    /**
     * Stands for an absent expression; compared by identity.
     */
    public static final Expression NOOP = new Expression(null) {
        @Override
        public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        }

        @Override
        public void validate(SymbolResolver symbols, ValidationScope scope) {
        }

        @Override
        public Location getLoc() {
            return Locations.NONE;
        }

        @Override
        public TypeInfo getDefiningType() {
            return null;
        }
    };

    private final AstNode definingNode;
    /**
     * Null until a validate succeeds. Callers check the error state before relying on it.
     */
    private TypeInfo type;

    protected Expression(AstNode definingNode) {
        this.definingNode = definingNode;
    }

    public TypeInfo getType() {
        return type;
    }

    protected void setType(TypeInfo type) {
        this.type = type;
    }

    public AstNode getDefiningNode() {
        return definingNode;
    }

    @Override
    public TypeInfo getDefiningType() {
        // The defining node must be non-null; only NOOP has none, and it overrides this method.
        return definingNode.getDefiningType();
    }

    /**
     * True when the value is not used, as for a call written as a statement.
     */
    public boolean isTopLevel() {
        // For example, the call in "foo();" is top level, while the one in "x = foo();" is not.
        return definingNode instanceof ExpressionStatement;
    }

    /**
     * Validates the children in order and marks this node invalid when one of them is; true then.
     */
    protected boolean validateChildren(SymbolResolver symbols, ValidationScope scope, List<? extends Expression> children) {
        // Every child is validated before the check, so each child reports its own errors.
        for (Expression child : children) {
            child.validate(symbols, scope);
        }
        if (scope.getErrors().isInvalid(children)) {
            // This node is marked without a message of its own; the failing child already carries
            // the error.
            scope.getErrors().markInvalid(this);
            return true;
        }
        return false;
    }
}
