/*
 * Turns a parsed SOQL query into a typed expression node whose children are the query's bind
 * expressions. The constructor prints the query once into canonical text and, from the same print
 * context, learns whether it is an aggregate query. Traversal visits the binds in order, and
 * validation types the node only after the binds pass. The result type comes from the COUNT()
 * clause, the aggregate flag or the first FROM entry, always as the element of a List except for
 * the count case.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.data.soql.FieldIdentifier;
import apex.jorje.data.soql.Query;
import apex.jorje.data.soql.SelectClause;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.TypeLookup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.PrintContexts;
import apex.jorje.services.printers.PrinterUtil;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * [SELECT ...]: a list of the queried sObject, of AggregateResult for an aggregate query, or an
 * Integer for SELECT COUNT(). The bound Apex expressions are its children.
 */
public class SoqlExpression extends Expression {
    private final Location loc;
    private final Query query;
    private final String canonicalQuery;
    private final boolean aggregate;
    private final List<Expression> binds;

    public SoqlExpression(AstNode definingNode, Expr.SoqlExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.query = expr.query;
        // A fresh context is needed because printing records on it whether the query aggregates,
        // so the print must run before the flag is read.
        PrintContext context = PrintContexts.empty();
        this.canonicalQuery = PrinterUtil.get().getFactory().queryPrinter().print(query, context);
        this.aggregate = context.isAggregate();
        // Every bind the query holds becomes a child expression with this node as its parent.
        this.binds = AstNodes.get().createExpressions(this, QueryBinds.collect(query));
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
        // When validateChildren returns true the node is left untyped and no query checks run.
        if (validateChildren(symbols, scope, binds)) {
            return;
        }
        // COUNT() is tested before the aggregate flag, so it always yields Integer.
        if (query.select instanceof SelectClause.SelectCountClause) {
            setType(TypeInfos.INTEGER);
            return;
        }
        // Only the first FROM entry is read; its table name is flattened into a plain class
        // reference, so FROM Account gives List<Account>.
        TypeRef element = aggregate ? TypeLookup.named(loc, ImmutableList.of("AggregateResult"), ImmutableList.of())
                : new TypeRefs.ClassTypeRef(names(query.from.exprs.get(0).table), ImmutableList.of());
        TypeInfo type = TypeLookup.resolve(this, TypeLookup.named(loc, ImmutableList.of("List"), ImmutableList.of(element)),
                symbols, scope.getErrors());
        // The errors are handed to resolve; an unresolved result only leaves this node without a
        // type.
        if (type.isResolved()) {
            setType(type);
        }
    }

    /**
     * Recurses into the entity first, so the names run outermost first: an identifier with entity
     * a and field b gives [a, b]. The root starts from a new ArrayList, so each level can append
     * its own field.
     */
    private static List<Identifier> names(FieldIdentifier field) {
        List<Identifier> names = field.entity.map(SoqlExpression::names).orElseGet(ArrayList::new);
        names.add(field.field);
        return names;
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public String getCanonicalQuery() {
        return canonicalQuery;
    }
}
