/*
 * Models an Apex variable reference, plain or dotted, used either as a value to load or as a
 * target to store into. The constructor takes the last name as the variable and hands the
 * remaining names and any dotted expression to a ReferenceExpression, which handles the qualifier.
 * validate checks the qualifier first, then resolves the variable, sets the expression type,
 * builds the VariableVisitor.Context and runs a load- or store-specific validation visitor. emit
 * emits the qualifier and then the variable access, and it depends on the variable and context
 * that a successful validate stored. The Load and Store strategy objects decide which visitors are
 * used and which context flags are set.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.member.variable.VariableEmitLoadVisitor;
import apex.jorje.semantic.symbol.member.variable.VariableEmitStoreVisitor;
import apex.jorje.semantic.symbol.member.variable.VariableValidateLoadVisitor;
import apex.jorje.semantic.symbol.member.variable.VariableValidateStoreVisitor;
import apex.jorje.semantic.symbol.member.variable.VariableVisitor;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.visibility.VisibleApiVersionUtil;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.Iterables;
import com.google.common.collect.MoreLists;

/**
 * The short-circuit label is emitted in emit right after the variable's own access code.
 */
public class VariableExpression extends Expression implements ShortCircuitable {
    private final ReferenceContext reference;
    private final Identifier name;
    private final Type type;
    /**
     * Only createStore computes this flag; loads always pass false. Store.additionalContextSetup
     * copies it into the context.
     */
    private final boolean initialStore;
    /**
     * Null until validate gets past the qualifier, lookup and error checks; emit dereferences both
     * this and variable without a null check.
     */
    private VariableVisitor.Context context;
    private Variable variable;
    private final LazyLabel shortCircuitLabel;

    private VariableExpression(AstNode definingNode, Expr.VariableExpr expr, Type type, boolean initialStore) {
        super(definingNode);

        this.type = type;
        this.initialStore = initialStore;

        // Iterables.getLast throws on an empty list, so expr.names must hold at least one
        // identifier; for names [a, b, c] the variable is c.
        this.name = Iterables.getLast(expr.names);

        // For names [a, b, c] the qualifier gets [a, b] and the dotted expression, and is told
        // whether this is a load or a store.
        this.reference = ReferenceExpression.create(
                this,
                type.getReferenceType(),
                expr.dottedExpr,
                expr.isSafeNav,
                MoreLists.removeLast(expr.names),
                name);

        this.shortCircuitLabel = new LazyLabel();
    }

    public static VariableExpression createStore(AstNode definingNode, Expr.VariableExpr expr) {
        return new VariableExpression(definingNode, expr, Store.INSTANCE, ExpressionUtil.isInitialStore(definingNode));
    }

    public static VariableExpression createLoad(AstNode definingNode, Expr.VariableExpr expr) {
        return new VariableExpression(definingNode, expr, Load.INSTANCE, false);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Children are traversed only when visit returns true, but visitEnd is always called.
        if (visitor.visit(this, scope)) {
            reference.getExpression().traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        reference.getExpression().validate(symbols, scope);

        // Stops before lookup when the qualifier failed, so no lookup runs against an unresolved
        // qualifier type and the invalid state propagates up.
        if (scope.getErrors().isInvalid(reference.getExpression())) {
            scope.getErrors().markInvalid(this);
            return;
        }

        // A special static supplied by the reference takes precedence over a symbol lookup by
        // name.
        this.variable = reference.getSpecialStatic() != null ?
                reference.getSpecialStatic() :
                symbols.lookupVariableInfo(
                        getDefiningType(),
                        type.getReferenceType(),
                        reference.getContext(),
                        reference.getType(this),
                        name);

        // A failed lookup marks the node invalid with a message chosen by
        // VariableErrorMessageOverride, leaving variable null.
        if (this.variable == null) {
            scope.getErrors().markInvalid(
                    this,
                    VariableErrorMessageOverride.get(
                            symbols,
                            getDefiningType(),
                            reference.getType(this),
                            name.getValue()));
            return;
        }

        // API visibility is only checked once the variable's type is resolved.
        if (variable.getType().isResolved()) {
            scope.getErrors().addIfError(
                    this,
                    getLoc(),
                    VisibleApiVersionUtil.checkApiVisible(
                            symbols.getAccessEvaluator(),
                            getDefiningType(),
                            variable.getName(),
                            variable.getModifiers(),
                            variable.getMemberType()));
        }

        setType(variable.getType());

        context = new VariableVisitor.Context(name.getLoc());
        // Links this context to the qualifier's context, and marks it as the last element of the
        // chain.
        context.previous = reference.getContext();
        context.firstSObjectTypeInfo = reference.getFirstSObjectTypeInfo();
        context.isLast = true;
        context.shouldPeelSObject = reference.shouldPeelSObject();
        context.shouldPeelWithSafeNavigation = reference.isSafeNav();
        context.definingExpression = this;

        // This must run before the validation visitor is built and run, because it sets
        // referenceType and the load or store flags the visitor reads.
        type.additionalContextSetup(this, context);

        // Issues found during variable validation are added to the validation scope.
        VariableVisitor<?, VariableVisitor.Context> validateVisitor = type.createValidateVisitor(
            symbols,
            scope,
            this);

        variable.accept(validateVisitor, context);

        // For a store, a qualifier whose dotted expression is SOQL/SOSL or not assignable makes
        // the whole assignment invalid, even after the visitor ran.
        if (type.getReferenceType() == ReferenceType.STORE
                && (ExpressionUtil.isSoqlOrSosl(reference.getDottedExpression())
                    || !ExpressionUtil.isAssignableExpression(reference.getDottedExpression()))) {
            scope.getErrors().markInvalid(
                    this,
                    I18nSupport.getLabel("invalid.expression.assignment"));
        }
    }

    @Override
    public void emit(Emitter emitter) {

        // The load visitor is pushed when the qualifier has variables or this is a load;
        // Load.createEmitVisitor peeks this stack, so for loads the pushed visitor is the one
        // used.
        boolean shouldPopVisitor = false;
        try {
            if (!reference.getVariables().isEmpty() || type.getReferenceType() == ReferenceType.LOAD) {
                emitter.getVariableVisitors().push(new VariableEmitLoadVisitor(this, emitter));
                shouldPopVisitor = true;
            }

            // The qualifier is emitted first so its value is in place before the variable access.
            reference.getExpression().emit(emitter);

            VariableVisitor<?, VariableVisitor.Context> visitor = type.createEmitVisitor(emitter, this);
            variable.accept(visitor, context);

            shortCircuitLabel.emit(emitter);
        }
        finally {
            // Popping in finally keeps the emitter's visitor stack balanced even if emission
            // throws.
            if (shouldPopVisitor) {
                emitter.getVariableVisitors().pop();
            }
        }
    }

    @Override
    public Location getLoc() {
        return name.getLoc();
    }

    public Variable getVariable() {
        return variable;
    }

    public VariableVisitor.Context getContext() {
        return context;
    }

    public ReferenceContext getReferenceContext() {
        return reference;
    }

    public Identifier getIdentifier() {
        return name;
    }

    public ReferenceType getReferenceType() {
        return type.getReferenceType();
    }

    @Override
    public LazyLabel getShortCircuitLabel() {
        return shortCircuitLabel;
    }

    /**
     * Strategy separating load from store: validation visitor, emit visitor, extra context flags
     * and reference type.
     */
    private interface Type {
        VariableVisitor<?, VariableVisitor.Context> createValidateVisitor(SymbolResolver symbols, ValidationScope scope, VariableExpression node);
        VariableVisitor<?, VariableVisitor.Context> createEmitVisitor(Emitter emitter, VariableExpression expression);
        void additionalContextSetup(VariableExpression expression, VariableVisitor.Context context);
        ReferenceType getReferenceType();
    }

    private static class Load implements Type {
        private static final Load INSTANCE = new Load();

        @Override
        public VariableVisitor<Boolean, VariableVisitor.Context> createValidateVisitor(SymbolResolver symbols, ValidationScope scope, VariableExpression node) {
            return VariableValidateLoadVisitor.create(symbols, scope, node);
        }

        @Override
        public VariableVisitor<?, VariableVisitor.Context> createEmitVisitor(Emitter emitter, VariableExpression expression) {
            // Relies on emit having pushed a VariableEmitLoadVisitor beforehand, which it always
            // does for loads.
            return emitter.getVariableVisitors().peek();
        }

        @Override
        public void additionalContextSetup(VariableExpression expression, VariableVisitor.Context context) {
            // emitLast is set only for loads; stores leave it unset.
            context.emitLast = true;
            context.referenceType = getReferenceType();
        }

        @Override
        public ReferenceType getReferenceType() {
            return ReferenceType.LOAD;
        }
    }

    private static class Store implements Type {
        private static final Store INSTANCE = new Store();

        @Override
        public VariableVisitor<Boolean, VariableVisitor.Context> createValidateVisitor(SymbolResolver symbols, ValidationScope scope, VariableExpression node) {
            return VariableValidateStoreVisitor.create(symbols, scope, node);
        }

        @Override
        public VariableVisitor<?, VariableVisitor.Context> createEmitVisitor(Emitter emitter, VariableExpression expression) {
            // Stores get a fresh store visitor instead of the stacked load visitor.
            return new VariableEmitStoreVisitor(expression, emitter);
        }

        @Override
        public void additionalContextSetup(VariableExpression expression, VariableVisitor.Context context) {
            context.isInitialStore = expression.initialStore;
            context.referenceType = getReferenceType();
        }

        @Override
        public ReferenceType getReferenceType() {
            return ReferenceType.STORE;
        }
    }
}
