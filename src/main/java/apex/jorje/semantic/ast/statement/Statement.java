package apex.jorje.semantic.ast.statement;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Arrays;
import java.util.Collection;

/**
 * A statement. It is returnable when no statement after it can run (a return, a throw, or a
 * compound statement all of whose paths end so); that is known once the node is built.
 */
public abstract class Statement implements AstNode {
    private final AstNode definingNode;
    /**
     * This is false until a constructor calls setReturnable; statements that never call it are
     * never returnable.
     */
    private boolean returnable;

    protected Statement(AstNode definingNode) {
        this.definingNode = definingNode;
    }

    public boolean isReturnable() {
        return returnable;
    }

    /**
     * Returnable when every given statement is; with none given, returnable.
     */
    protected void setReturnable(Statement... statements) {
        // allMatch on an empty stream is true, so setReturnable() with no arguments marks this
        // returnable, as ReturnStatement relies on.
        returnable = Arrays.stream(statements).allMatch(Statement::isReturnable);
    }

    /**
     * Marks this statement invalid when one of its parts is.
     */
    protected void markInvalidIfAny(ValidationScope scope, AstNode... parts) {
        markInvalidIfAny(scope, Arrays.asList(parts));
    }

    protected void markInvalidIfAny(ValidationScope scope, Collection<? extends AstNode> parts) {
        if (scope.getErrors().isInvalid(parts)) {
            scope.getErrors().markInvalid(this);
        }
    }

    public AstNode getDefiningNode() {
        return definingNode;
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingNode.getDefiningType();
    }
}
