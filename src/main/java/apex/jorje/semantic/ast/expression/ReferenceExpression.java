/*
 * Resolves the part of a reference written before its last name, on behalf of the enclosing
 * variable or method node. create returns an empty context when nothing is written before the
 * name; otherwise it builds this node, spanning from the dotted expression or first name to the
 * last qualifier name. validate fills state that the owner reads afterwards: the lookup context,
 * the type to look the last name up in, the resolved variables and the first sObject type met. The
 * owner must therefore validate this node first. Traversal visits only the dotted expression,
 * because the names are not nodes.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The qualifier of a variable or method reference: an optional dotted expression followed by
 * names. Validate resolves the names: the first is a variable, or else the longest run of names
 * that names a type, and each later name is a field of the value before it. A qualifier whose type
 * did not resolve is invalid without a message of its own: that type was reported where written.
 */
public class ReferenceExpression extends Expression implements ReferenceContext {
    private final Location loc;
    private final ReferenceType referenceType;
    private final Expression dottedExpression;
    private final List<Identifier> names;
    private final boolean isSafeNav;
    /**
     * Filled during validate with one entry per name resolved as a variable; names used up as a
     * type name get no entry.
     */
    private final List<Variable> variables = new ArrayList<>();
    /**
     * Ends as the context for the owner's last name: STATIC right after a bare type name, OBJECT
     * after a value, NONE when nothing was written.
     */
    private IdentifierContext context = IdentifierContext.NONE;
    /**
     * Null until validate succeeds; getType(owner) returns it.
     */
    private TypeInfo startType;
    /**
     * The first sObject type met while walking the names, or null if none is met.
     */
    private TypeInfo firstSObjectType;
    private boolean shouldPeel;

    ReferenceExpression(AstNode definingNode, ReferenceType referenceType, Optional<Expr> dottedExpr, boolean isSafeNav,
            List<Identifier> names, Location loc) {
        super(definingNode);
        this.referenceType = referenceType;
        // A missing dotted expression is stored as the shared NOOP node, which
        // isNoopDottedExpression detects by identity.
        this.dottedExpression = dottedExpr.map(expr -> AstNodes.get().create(this, expr)).orElse(Expression.NOOP);
        this.isSafeNav = isSafeNav;
        this.names = names;
        this.loc = loc;
    }

    /**
     * The qualifier of name; an EmptyReferenceExpression when nothing is written before it.
     */
    public static ReferenceContext create(Expression owner, ReferenceType referenceType, Optional<Expr> dottedExpr,
            boolean isSafeNav, List<Identifier> qualifierNames, Identifier name) {
        if (!dottedExpr.isPresent() && qualifierNames.isEmpty()) {
            return new EmptyReferenceExpression(owner, referenceType, name.getLoc());
        }
        // The span starts at the dotted expression when one is written, else at the first
        // qualifier name. It ends at the last qualifier name, or at the start when only a dotted
        // expression is written.
        Location start = dottedExpr.map(Locations::from).orElseGet(() -> qualifierNames.get(0).getLoc());
        return new ReferenceExpression(owner, referenceType, dottedExpr, isSafeNav, qualifierNames,
                Locations.from(start, qualifierNames.isEmpty() ? start : Locations.from(qualifierNames)));
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            dottedExpression.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // The dotted expression is validated here directly, and if it is invalid this node is
        // marked invalid without a new message.
        dottedExpression.validate(symbols, scope);
        if (scope.getErrors().isInvalid(dottedExpression)) {
            scope.getErrors().markInvalid(this);
            return;
        }
        // Whether to peel the sObject type depends on the reference kind, the names and the dotted
        // expression, and it in turn decides the start type.
        shouldPeel = ReferenceExpressionUtil.shouldPeelType(referenceType, names, dottedExpression).isPeelable();
        TypeInfo type = ReferenceExpressionUtil.getStartType(getDefiningType(), shouldPeel, dottedExpression);
        // With nothing before the names, the first name is looked up unqualified; after a dotted
        // expression every name is a field of its value.
        context = isNoopDottedExpression() ? IdentifierContext.NONE : IdentifierContext.OBJECT;
        TypeInfo qualifierType = null;
        int next = 0;
        // The first name is tried as a type only when it is not a variable found from here.
        if (context == IdentifierContext.NONE && !names.isEmpty() && lookup(symbols, type, names.get(0)) == null) {
            // Tries the longest prefix first: for a.b.c it tries a.b.c, then a.b, then a. If a.b
            // names a type, next becomes 2 and only c is looked up, as a static field. If a.b.c
            // names a type, no names are left and context stays STATIC.
            next = names.size();
            while (next > 0 && (qualifierType = symbols.lookupTypeInfo(getDefiningType(), names.subList(0, next)
                    .stream().map(Identifier::getValue).collect(Collectors.toList()))) == null) {
                next--;
            }
            // The first name is neither a variable nor the start of any type name, so the error is
            // reported at that name.
            if (qualifierType == null) {
                scope.getErrors().markInvalid(this, names.get(0).getLoc(), VariableErrorMessageOverride.get(symbols,
                        getDefiningType(), type, names.get(0).getValue()));
                return;
            }
            type = qualifierType;
            context = IdentifierContext.STATIC;
        }
        // Each remaining name is a field of the value before it, and after the first one the
        // context becomes OBJECT.
        for (Identifier name : names.subList(next, names.size())) {
            noteSObject(type);
            // A name that follows a type which did not resolve is not looked up, and markInvalid
            // then adds no second message.
            Variable variable = type.isResolved() ? lookup(symbols, type, name) : null;
            if (variable == null) {
                markInvalid(symbols, scope, type, name);
                return;
            }
            variables.add(variable);
            type = variable.getType();
            context = IdentifierContext.OBJECT;
        }
        // The last field's type did not resolve, so the node is invalid without a message of its
        // own.
        if (!type.isResolved()) {
            scope.getErrors().markInvalid(this);
            return;
        }
        noteSObject(type);
        // The owner's last name is looked up in this type.
        startType = type;
        // The type a leading type name denotes, so that its name can be reported as a use of it.
        setType(qualifierType != null ? qualifierType : type);
    }

    /**
     * Reports a name that is no variable at the name; a name looked up in a type that did not
     * resolve is not reported again.
     */
    private void markInvalid(SymbolResolver symbols, ValidationScope scope, TypeInfo type, Identifier name) {
        if (type.isResolved()) {
            scope.getErrors().markInvalid(this, name.getLoc(), VariableErrorMessageOverride.get(symbols,
                    getDefiningType(), type, name.getValue()));
        } else {
            scope.getErrors().markInvalid(this);
        }
    }

    private Variable lookup(SymbolResolver symbols, TypeInfo type, Identifier name) {
        // Every lookup is a load in the current context, so the first name uses NONE or OBJECT and
        // later names use the context updated by the loop.
        return symbols.lookupVariableInfo(getDefiningType(), ReferenceType.LOAD, context, type, name);
    }

    private void noteSObject(TypeInfo type) {
        // Only the first sObject type is kept, so later sObject-typed fields do not replace it.
        if (firstSObjectType == null && type.getBasicType() == BasicType.SOBJECT) {
            firstSObjectType = type;
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public Expression getExpression() {
        // This node is its own qualifier expression, so owners traverse and validate it as they
        // would a child.
        return this;
    }

    @Override
    public Expression getDottedExpression() {
        return dottedExpression;
    }

    public boolean isNoopDottedExpression() {
        return dottedExpression == Expression.NOOP;
    }

    @Override
    public Variable getSpecialStatic() {
        // This kind of context never supplies a special static variable.
        return null;
    }

    @Override
    public IdentifierContext getContext() {
        return context;
    }

    @Override
    public TypeInfo getType(Expression owner) {
        // The owner argument is ignored, and the result is null until validate succeeds.
        return startType;
    }

    @Override
    public TypeInfo getFirstSObjectTypeInfo() {
        return firstSObjectType;
    }

    @Override
    public boolean shouldPeelSObject() {
        return shouldPeel;
    }

    @Override
    public boolean isSafeNav() {
        return isSafeNav;
    }

    @Override
    public List<Variable> getVariables() {
        return variables;
    }

    @Override
    public List<Identifier> getNames() {
        return names;
    }
}
