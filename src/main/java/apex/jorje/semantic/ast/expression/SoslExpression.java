/*
 * Turns a parsed SOSL search into a typed expression node whose children are the search's bind
 * expressions. The constructor prints the search into canonical text once, traversal visits the
 * binds in order, and validation types the node as List<List<SObject>> after the binds pass.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.TypeLookup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.printers.PrintContexts;
import apex.jorje.services.printers.PrinterUtil;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * [FIND ...]: a List&lt;List&lt;SObject&gt;&gt;. The bound Apex expressions are its children.
 */
public class SoslExpression extends Expression {
    private final Location loc;
    private final String canonicalQuery;
    private final List<Expression> binds;

    public SoslExpression(AstNode definingNode, Expr.SoslExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        // No flag is read back from this context, so an empty one is passed and dropped.
        this.canonicalQuery = PrinterUtil.get().getFactory().searchPrinter().print(expr.search, PrintContexts.empty());
        this.binds = AstNodes.get().createExpressions(this, QueryBinds.collect(expr.search));
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            binds.forEach(bind -> bind.traverse(visitor, scope));
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // When validateChildren returns true the node stays untyped and the result type is not
        // looked up.
        if (validateChildren(symbols, scope, binds)) {
            return;
        }
        // Wraps a named SObject reference in List twice; an unresolved result leaves the node
        // untyped.
        TypeInfo type = TypeLookup.resolve(this, list(list(TypeLookup.named(loc, ImmutableList.of("SObject"),
                ImmutableList.of()))), symbols, scope.getErrors());
        if (type.isResolved()) {
            setType(type);
        }
    }

    /**
     * The reference takes this node's location, so a resolution error points at the search.
     */
    private TypeRef list(TypeRef element) {
        return TypeLookup.named(loc, ImmutableList.of("List"), ImmutableList.of(element));
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public String getCanonicalQuery() {
        return canonicalQuery;
    }
}
