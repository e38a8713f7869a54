/*
 * The constructor builds the inner block with this node as its defining node. validate resolves
 * the caught type, makes the exception variable and pushes this node's own local scope while the
 * block is validated, so the variable can be seen only inside the block. The scope is popped in a
 * finally block before the block's result is handled.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.CatchBlock;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.TypeLookup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.LocalVariableScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * catch (Type name) block; the exception variable is its local.
 */
public class CatchBlockStatement extends Statement {
    private final CatchBlock catchBlock;
    /**
     * One scope instance per catch, pushed each time validate runs and exposed through getLocals.
     */
    private final LocalVariableScope locals = new LocalVariableScope();
    private final BlockStatement block;
    private LocalInfo variable;

    CatchBlockStatement(AstNode definingNode, CatchBlock catchBlock) {
        super(definingNode);
        this.catchBlock = catchBlock;
        // The block's defining node is this catch, so the block gets its defining type through
        // this node.
        this.block = BlockStatement.builder().setDefiningNode(this).setStmnt(catchBlock.stmnt).build();
        setReturnable(block);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            block.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // The type is looked up during validate, and lookup errors go into the scope's errors. The
        // variable has no modifiers and is made anew on each call.
        variable = new LocalInfo(getDefiningType(), catchBlock.variableName,
                TypeLookup.resolve(this, catchBlock.type, symbols, scope.getErrors()), null);
        // Pushing before addLocal puts the variable in this catch's scope instead of the enclosing
        // one.
        scope.pushLocals(locals);
        try {
            scope.addLocal(variable);
            block.validate(symbols, scope);
        } finally {
            // Popping in finally keeps the scope stack balanced even when validating the block
            // throws.
            scope.popLocals();
        }
        // Runs only after the pop, once the block has been validated inside the catch scope.
        markInvalidIfAny(scope, block);
    }

    @Override
    public Location getLoc() {
        return catchBlock.loc;
    }

    public TypeRef getTypeRef() {
        return catchBlock.type;
    }

    /**
     * The exception variable; null before validate.
     */
    public LocalInfo getVariable() {
        return variable;
    }

    public LocalVariableScope getLocals() {
        return locals;
    }
}
