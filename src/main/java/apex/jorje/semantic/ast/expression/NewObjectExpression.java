/*
 * Models a `new T(args)` expression for standard creators, checking it in `validate` and writing
 * bytecode in `emit`. `validate` resolves the type from the type reference and rejects it if it is
 * unresolved, not visible, abstract, or `Object`. It then dispatches on the kind of type: SObject
 * and VF component types must have no arguments, and the `_default` branch validates each
 * argument, looks up a matching `<init>` method, and checks its visibility and API version. `emit`
 * depends on the `type` and `constructor` that `validate` stored, and dispatches on the type kind
 * again to choose how the object is built.
 */
package apex.jorje.semantic.ast.expression;

import apex.common.base.Result;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NewObject;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.ObjectEmitMethods;
import apex.jorje.semantic.bcl.SObjectEmitMethods;
import apex.jorje.semantic.common.I18nSupplier;
import apex.jorje.semantic.common.StandardI18nSupplier;
import apex.jorje.semantic.common.iterator.EqualPairIterator;
import apex.jorje.semantic.common.iterator.Pair;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.SignatureUtil;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.JavaTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnresolvedErrorCalculator;
import apex.jorje.semantic.symbol.type.VfComponentTypeInfo;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;
import apex.jorje.semantic.symbol.visibility.MethodCallVisibility;
import apex.jorje.semantic.symbol.visibility.Visibility;
import apex.jorje.semantic.symbol.visibility.VisibleApiVersionUtil;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

import org.objectweb.asm.Opcodes;

public class NewObjectExpression extends Expression {
    private final Location loc;
    private final TypeRef typeRef;
    private final List<Expression> parameters;
    /**
     * Null until `validate` gets past the null type-reference check; `emit` dereferences it.
     */
    private TypeInfo type;
    /**
     * Stays empty unless the `_default` branch of `validate` finds a constructor; the `_default`
     * and Java-type emit paths call `get()` on it.
     */
    private Optional<MethodInfo> constructor;

    public NewObjectExpression(AstNode definingNode, Expr.NewExpr expr, NewObject.NewStandard creator) {
        super(definingNode);
        this.loc = expr.loc;
        this.typeRef = creator.type;
        // Arguments are built as child expressions of this node, in source order; that order is
        // the order they are emitted in.
        this.parameters = AstNodes.get().createExpressions(this, creator.inputParameters);
        this.constructor = Optional.empty();
    }

    public TypeRef getTypeRef() {
        return typeRef;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Whether to descend into the arguments is up to the visitor, but `visitEnd` runs either
        // way.
        if (visitor.visit(this, scope)) {
            for (Expression parameter : parameters) {
                parameter.traverse(visitor, scope);
            }
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(final SymbolResolver symbols, final ValidationScope scope) {
        final Errors errors = scope.getErrors();

        // A missing type reference marks the node invalid with no message and leaves `type` unset.
        if (typeRef == null) {
            errors.markInvalid(this);
            return;
        }

        type = symbols.lookupTypeInfo(getDefiningType(), typeRef);

        if (!type.isResolved()) {
            errors.markInvalid(this, UnresolvedErrorCalculator.getErrors(type));
            return;
        }

        if (!Visibility.isTypeVisible(
                symbols.getAccessEvaluator(),
                getDefiningType(),
                type,
                Visibility.ReferencedFromTestMethod.fromBoolean(scope.isTestMethod()),
                Visibility.CheckGenericTypeArguments.YES)) {
            errors.markInvalid(this,I18nSupport.getLabel("type.not.visible", type));
            return;
        }

        if (type.getModifiers().has(ModifierTypeInfos.ABSTRACT)) {
            errors.markInvalid(this, I18nSupport.getLabel("invalid.new.abstract", type));
            return;
        }

        if (TypeInfoEquivalence.isEquivalent(TypeInfos.OBJECT, type)) {
            errors.markInvalid(this, I18nSupport.getLabel("type.not.constructable", type));
            return;
        }

        // SObject and VF component types take their own visit methods; other type kinds take
        // `_default`, which is the only branch that resolves a constructor.
        type.accept(new TypeInfoVisitor.Default<Void>() {
            @Override
            protected Void _default(TypeInfo type) {
                // Only do these on Normal types
                final ImmutableList.Builder<TypeInfo> parameterTypesBuilder = new ImmutableList.Builder<>();
                for (Expression parameter : parameters) {
                    parameter.validate(symbols, scope);
                    parameterTypesBuilder.add(parameter.getType());
                }
                final List<TypeInfo> parameterTypes = parameterTypesBuilder.build();

                // If any argument failed, the node is marked invalid with no extra message, so a
                // broken argument does not also produce a constructor-lookup error.
                if (errors.isInvalid(parameters)) {
                    errors.markInvalid(NewObjectExpression.this);
                    return null; // cannot continue the process. underlying values are not soundly typed.
                }

                // We can only create objects of ApexTypeInfo where there is a defining type to make a constructor on.
                Result<MethodInfo> result = symbols.lookupMethodInfo(
                        getDefiningType(),
                        IdentifierContext.NONE,
                        type,
                        "<init>",
                        parameterTypes);

                // Picks the message in case the lookup fails. If the type declares any
                // constructors, the message names the argument types that found no match;
                // otherwise it says the type cannot be constructed at all.
                I18nSupplier provider = type.methods().hasConstructors() ?
                        StandardI18nSupplier.create("unknown.constructor", type.toString(),
                                SignatureUtil.parameterTypesToString(parameterTypes)) :
                        StandardI18nSupplier.create("type.not.constructable", type);

                if (errors.addIfError(NewObjectExpression.this, result, provider)) {
                    return null;
                }

                // The constructor is stored before the visibility check, so a constructor that is
                // not visible is still recorded even though the node is marked invalid.
                constructor = Optional.of(result.get());
                List<String> visibilityErrors = MethodCallVisibility.calculate(
                        getDefiningType(),
                        symbols.getAccessEvaluator(),
                        Visibility.ReferencedFromTestMethod.fromBoolean(scope.isTestMethod()),
                        constructor.get());

                if (!visibilityErrors.isEmpty()) {
                    errors.markInvalid(NewObjectExpression.this, visibilityErrors);
                    return null;
                }

                // This check is only applicable in the case of matched known types
                errors.addIfError(
                        NewObjectExpression.this,
                        NewObjectExpression.this.getLoc(),
                        VisibleApiVersionUtil.checkApiVisible(
                                symbols.getAccessEvaluator(),
                                NewObjectExpression.this.getDefiningType(),
                                constructor.get().getSignature().toString(),
                                constructor.get().getModifiers(),
                                constructor.get().getMemberType()));

                return null;
            }

            // Construction here accepts no positional arguments, so any argument at all marks the
            // node invalid. This is also why the emit paths for these types pass no arguments.
            private void validateComponents() {
                if (!parameters.isEmpty()) {
                    errors.markInvalid(NewObjectExpression.this,
                            I18nSupport.getLabel("invalid.normal.constructor", NewObjectExpression.this.type));
                }
            }

            @Override
            public Void visit(SObjectTypeInfo type) {
                // AggregateResult is rejected, but `validateComponents` still runs afterwards, so
                // an argument list can add a second error.
                if (TypeInfoEquivalence.isEquivalent(type, InternalTypeInfos.SOBJECT_AGGREGATE_RESULT)) {
                    errors.markInvalid(NewObjectExpression.this, I18nSupport.getLabel("sobject.not.constructable", type));
                }

                validateComponents();

                return null;
            }

            @Override
            public Void visit(VfComponentTypeInfo type) {
                validateComponents();

                return null;
            }
        });

        // Runs whenever the type passed the checks before the visitor, even if the visitor marked
        // the node invalid, so `type` can be set while `constructor` is still empty.
        setType(type);
    }

    @Override
    public void emit(Emitter emitter) {
        type.accept(new TypeInfoVisitor.Default<Void>() {
            // Builds the object with the no-argument constructor from `ObjectEmitMethods`. The
            // constructor call uses up one of the two references, so the `DUP` leaves one behind
            // as the expression's value, and a top-level `POP` drops it.
            private void visitDynamicTypeInfo(TypeInfo type) {
                emitter.emitType(loc, Opcodes.NEW, type);
                emitter.emit(loc, Opcodes.DUP);
                emitter.emit(loc,
                        ObjectEmitMethods.constructor(type));

                if (isTopLevel()) {
                    emitter.emit(loc, Opcodes.POP);
                }
            }

            @Override
            protected Void _default(TypeInfo type) {
                // The proxy table is queried by location, defining type, instantiated type and
                // constructor. A null result means the resolved constructor is called directly.
                MethodInfo proxy = emitter.getProxyMethodTable().get(
                        getLoc(),
                        getDefiningType(),
                        type,
                        constructor.get());

                // `NEW` names the root type from `GenericTypeInfoUtil`, not the full `type`. `DUP`
                // is skipped at top level, so the constructor call uses up the only reference and
                // leaves nothing on the stack.
                emitter.emitType(loc, Opcodes.NEW, GenericTypeInfoUtil.getRootType(type));
                if (!isTopLevel()) {
                    emitter.emit(loc, Opcodes.DUP);
                }

                // Each argument is paired with the constructor's emit parameter type at the same
                // position. The argument is emitted and then converted from its own type to that
                // parameter type.
                for (Pair<Expression, TypeInfo> pair : EqualPairIterator.iterable(
                        parameters,
                        constructor.get().getEmitSignature().getParameterTypes())) {
                    pair.getLeft().emit(emitter);
                    TypeConversion.emit(
                            loc,
                            emitter,
                            pair.getLeft().getType(),
                            pair.getRight());
                }

                AsmMethod asmMethod = proxy != null ? proxy.getAsmMethod() : constructor.get().getAsmMethod();
                emitter.emit(loc, asmMethod);
                return null;
            }

            // Java types are instantiated under the com/salesforce/api/interop/ package
            @Override
            public Void visit(final JavaTypeInfo type) {
                // Bytecode names that already start with the interop prefix are kept as they are;
                // all others get the prefix. For example, `a/B` becomes
                // `com/salesforce/api/interop/a/B`.
                final String className = type.getBytecodeName().startsWith("com/salesforce/api/interop/") ? type.getBytecodeName()
                        : "com/salesforce/api/interop/" + type.getBytecodeName();
                emitter.emitType(loc, Opcodes.NEW, className);
                emitter.emit(loc, Opcodes.DUP);

                // Unlike the `_default` path, Java-type arguments are emitted with no type
                // conversion.
                for (Pair<Expression, TypeInfo> pair : EqualPairIterator.iterable(
                        parameters,
                        constructor.get().getEmitSignature().getParameterTypes())) {
                    pair.getLeft().emit(emitter);
                }

                // The constructor's method descriptor is rebuilt so that its owner is the prefixed
                // class name used by `NEW`.
                emitter.emit(
                        loc,
                        constructor.get().getAsmMethodBuilder()
                                .setDefiningTypeName(className)
                                .build());

                if (isTopLevel()) {
                    emitter.emit(loc, Opcodes.POP);
                }

                return null;
            }

            @Override
            public Void visit(SObjectTypeInfo type) {
                emitter.emitType(loc, Opcodes.NEW, type);
                emitter.emit(loc, Opcodes.DUP);
                emitter.emit(loc,
                        ObjectEmitMethods.constructor(type));

                // A second `DUP` keeps a reference for the `initializationCompleted` call after
                // construction, and the top-level `POP` follows it.
                emitter.emit(loc, Opcodes.DUP);
                emitter.emit(loc, SObjectEmitMethods.initializationCompleted(type));

                if (isTopLevel()) {
                    emitter.emit(loc, Opcodes.POP);
                }

                return null;
            }

            @Override
            public Void visit(VfComponentTypeInfo type) {
                visitDynamicTypeInfo(type);
                return null;
            }
        });
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /**
     * `String.valueOf` gives "null" when there is no type reference instead of throwing.
     */
    public String getMethodName() {
        return String.valueOf(typeRef);
    }

    public List<Expression> getParameters() {
        return parameters;
    }

    public Optional<MethodInfo> getConstructor() {
        return constructor;
    }
}
