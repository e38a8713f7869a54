/*
 * Represents a type-matching branch of a switch. The block is built at construction, but the
 * branch's local variable, and so its type, exist only after validate resolves the type reference.
 * Validation pushes this node's own local scope, declares the variable in it, validates the block
 * there and pops the scope even if that throws, so the name is visible only inside the block.
 * getType reads the variable, so validate must run first.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.WhenBlock;
import apex.jorje.semantic.ast.TypeLookup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.LocalVariableScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * when Type name block: the switched value as that type, in a local of the block.
 */
public class TypeWhenBlock extends Statement {
    private final WhenBlock.TypeWhen when;
    /**
     * One scope object per node. It is pushed again on each validate call and exposed through
     * getLocals.
     */
    private final LocalVariableScope locals = new LocalVariableScope();
    private final BlockStatement block;
    private LocalInfo variable;

    TypeWhenBlock(SwitchStatement definingNode, WhenBlock.TypeWhen when) {
        super(definingNode);
        this.when = when;
        this.block = BlockStatement.builder().setDefiningNode(this).setStmnt(when.stmnt).build();
        // Only the block decides the returnable flag; the type and the name play no part.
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
        // A new LocalInfo is built on each call. Its type is whatever TypeLookup.resolve returns,
        // and any lookup error goes to the scope's error list. The last argument is null, where
        // VariableDeclaration passes its modifiers instead.
        variable = new LocalInfo(getDefiningType(), when.name, TypeLookup.resolve(this, when.typeRef, symbols,
                scope.getErrors()), null);
        scope.pushLocals(locals);
        // The finally keeps popLocals paired with pushLocals even when block validation throws, so
        // the enclosing scope stack stays balanced for the statements that follow.
        try {
            scope.addLocal(variable);
            block.validate(symbols, scope);
        } finally {
            scope.popLocals();
        }
        markInvalidIfAny(scope, block);
    }

    @Override
    public Location getLoc() {
        return block.getLoc();
    }

    public TypeRef getTypeRef() {
        return when.typeRef;
    }

    public TypeInfo getType() {
        // Throws a NullPointerException before validate has run, since variable is still null
        // then.
        return variable.getType();
    }

    /**
     * The local of the block; null before validate.
     */
    public LocalInfo getVariable() {
        return variable;
    }

    public LocalVariableScope getLocals() {
        return locals;
    }

    public BlockStatement getBlock() {
        return block;
    }
}
