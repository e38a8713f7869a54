/*
 * Node that carries only a location and two flags, which emit passes to the emitter's
 * emitStatementExecuted. traverse and validate do nothing, so visitors never reach it and it never
 * fails validation; only emit acts on it. Instances come from createReal, because the constructor
 * is private.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * Stands in for an absent body, such as that of an abstract method: it only marks the code as run.
 */
public final class StatementExecuted extends Statement {
    private final Location loc;
    private final boolean isEmpty;
    private final boolean isExplicit;

    private StatementExecuted(AstNode definingNode, Location loc, boolean isEmpty, boolean isExplicit) {
        super(definingNode);
        this.loc = loc;
        this.isEmpty = isEmpty;
        this.isExplicit = isExplicit;
    }

    /**
     * Declared to return Statement, so callers hold it through the base type.
     */
    public static Statement createReal(AstNode definingNode, Location loc, boolean isEmpty, boolean isExplicit) {
        return new StatementExecuted(definingNode, loc, isEmpty, isExplicit);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
    }

    @Override
    public void emit(Emitter emitter) {
        emitter.emitStatementExecuted(loc, isEmpty, isExplicit);
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
