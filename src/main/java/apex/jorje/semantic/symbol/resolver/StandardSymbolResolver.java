package apex.jorje.semantic.symbol.resolver;

import apex.common.base.Result;
import apex.jorje.data.Identifier;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.semantic.ast.expression.IdentifierContext;
import apex.jorje.semantic.ast.expression.ReferenceType;
import apex.jorje.semantic.compiler.ApexCompiler;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.symbol.member.method.BuiltInMethodTable;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.SignatureUtil;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.LocalVariableScope;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.JavaTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfo;
import apex.jorje.semantic.symbol.type.common.ExceptionTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.services.I18nSupport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Resolves names for one compilation: built-in types, the types compiled together, and through the
 * input's symbol provider the standard library, the workspace and SObjects. Locals come from the
 * scopes pushed while a body is validated.
 */
public class StandardSymbolResolver implements SymbolResolver {
    /**
     * The method name that switches lookupMethodInfo to constructor lookup.
     */
    private static final String CONSTRUCTOR = "<init>";

    private final ApexCompiler compiler;
    /**
     * Innermost scope first: push adds at the front and iteration starts there, so an inner local
     * hides an outer one of the same name.
     */
    private final Deque<LocalVariableScope> locals = new ArrayDeque<>();

    public StandardSymbolResolver(ApexCompiler compiler) {
        this.compiler = compiler;
    }

    @Override
    public AccessEvaluator getAccessEvaluator() {
        return compiler.getInput().getAccessEvaluator();
    }

    @Override
    public TypeInfo lookupTypeInfo(TypeInfo referencingType, TypeRef typeRef) {
        TypeInfo type = typeRef.accept(new TypeRef.Visitor<TypeInfo>() {
            @Override
            public TypeInfo visit(TypeRefs.JavaTypeRef javaTypeRef) {
                return JavaTypeInfo.create(dotted(names(javaTypeRef)));
            }

            @Override
            public TypeInfo visit(TypeRefs.ClassTypeRef classTypeRef) {
                // A class reference with no names stands for void.
                if (classTypeRef.getNames().isEmpty()) {
                    return TypeInfos.VOID;
                }
                TypeInfo base = lookupTypeInfo(referencingType, names(classTypeRef));
                List<TypeRef> argumentRefs = classTypeRef.getTypeArguments();
                // A reference without type arguments, or with an unknown base, is returned as is;
                // a null becomes an unresolved type below.
                if (base == null || argumentRefs.isEmpty()) {
                    return base;
                }
                // Arguments given to a non-generic type, or a different number of them from the
                // type's own, leave the reference unresolved; e.g. two arguments for a type that
                // takes one.
                if (!(base instanceof GenericTypeInfo) || base.getTypeArguments().size() != argumentRefs.size()) {
                    return null;
                }
                List<TypeInfo> arguments = new ArrayList<>();
                for (TypeRef argumentRef : argumentRefs) {
                    TypeInfo argument = lookupTypeInfo(referencingType, argumentRef);
                    // Never null here, since this overload wraps null; one unresolved argument
                    // makes the whole reference unresolved.
                    if (!argument.isResolved()) {
                        return null;
                    }
                    arguments.add(argument);
                }
                return GenericTypeInfo.create((GenericTypeInfo) base, arguments);
            }

            @Override
            public TypeInfo visit(TypeRefs.ArrayTypeRef arrayTypeRef) {
                TypeInfo element = lookupTypeInfo(referencingType, arrayTypeRef.getHeldType());
                // An array of T is a list of T, and is unresolved when T is.
                return element.isResolved() ? TypeInfos.list(element) : null;
            }
        });
        // Every null from the visitor becomes an unresolved type named by the reference's text, so
        // this method never returns null.
        return type != null ? type : UnresolvedTypeInfo.create(typeRef.toString());
    }

    private static List<String> names(TypeRef typeRef) {
        return typeRef.getNames().stream().map(Identifier::getValue).collect(Collectors.toList());
    }

    private static String dotted(List<String> names) {
        return String.join(".", names);
    }

    /**
     * A single name is a built-in type, an inner type of the referencing type, of a type it is
     * nested in or of one of their super types, or a type known by that name (also within the
     * referencing type's namespace, or with its "ns__" prefix). A dotted name may start with System
     * or Schema, name a Visualforce component or flow interview, be a type's full name, or name an
     * inner type of the type its leading names denote.
     */
    @Override
    public TypeInfo lookupTypeInfo(TypeInfo referencingType, List<String> dottedName) {
        if (dottedName.isEmpty()) {
            return null;
        }
        String last = dottedName.get(dottedName.size() - 1);
        // A built-in name wins over any inner or provided type of the same name.
        if (dottedName.size() == 1) {
            TypeInfo builtIn = TypeInfos.get(last);
            return builtIn != null ? builtIn : lookupSimpleName(referencingType, last);
        }
        String first = dottedName.get(0);
        // System.X and Schema.X first try X alone; when that fails, the full dotted name is still
        // tried below.
        if (first.equalsIgnoreCase("System") || first.equalsIgnoreCase("Schema")) {
            TypeInfo type = lookupTypeInfo(referencingType, dottedName.subList(1, dottedName.size()));
            if (type != null) {
                return type;
            }
        }
        TypeInfo dynamic = lookupDynamicType(referencingType, dottedName);
        if (dynamic != null) {
            return dynamic;
        }
        TypeInfo type = findNamed(referencingType, dotted(dottedName));
        if (type != null) {
            return type;
        }
        // Otherwise all but the last name are resolved and the last is looked up as their inner
        // type, e.g. A.B.C as inner C of A.B; this recurses down to one name.
        TypeInfo outer = lookupTypeInfo(referencingType, dottedName.subList(0, dottedName.size() - 1));
        return outer != null ? findInner(referencingType, outer, last) : null;
    }

    private TypeInfo lookupSimpleName(TypeInfo referencingType, String name) {
        // The referencing type first, then each type it is nested in, outward.
        for (TypeInfo scope = referencingType; scope != null; scope = scope.getEnclosingType()) {
            TypeInfo inner = findInner(referencingType, scope, name);
            if (inner != null) {
                return inner;
            }
        }
        TypeInfo type = findNamed(referencingType, name);
        // With no referencing type there is no namespace to add.
        if (type != null || referencingType == null) {
            return type;
        }
        Namespace namespace = referencingType.getNamespace();
        // No namespace is added for types outside a namespace or in System.
        if (Namespace.isEmptyOrNull(namespace) || Namespaces.SYSTEM.equals(namespace)) {
            return null;
        }
        // For a namespace whose global name is ns and the name Foo, this tries ns.Foo, then
        // ns__Foo.
        type = findNamed(referencingType, namespace.getGlobal() + "." + name);
        // The namespace's own sObject Name__c is the faux class ns__Name__c, which has no namespace.
        return type != null ? type : findNamed(referencingType, namespace.getGlobal() + "__" + name);
    }

    private TypeInfo findInner(TypeInfo referencingType, TypeInfo outer, String name) {
        // In the order hierarchy() gives; the first match wins.
        for (TypeInfo type : TypeInfoUtil.hierarchy(outer)) {
            TypeInfo inner = findNamed(referencingType, type.getApexName() + "." + name);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * Component.ns.name and Flow.Interview[.ns].name.
     */
    private TypeInfo lookupDynamicType(TypeInfo referencingType, List<String> names) {
        SymbolProvider provider = compiler.getInput().getSymbolProvider();
        if (provider == null) {
            return null;
        }
        if (names.size() == 3 && names.get(0).equalsIgnoreCase("Component")) {
            return provider.getVfComponentType(this, referencingType, Namespaces.create(names.get(1)), names.get(2));
        }
        // Flow.Interview.name has no namespace and Flow.Interview.ns.name has one; longer names
        // fall through.
        if (names.size() > 2 && names.size() < 5 && names.get(0).equalsIgnoreCase("Flow")
                && names.get(1).equalsIgnoreCase("Interview")) {
            Namespace namespace = names.size() == 4 ? Namespaces.create(names.get(2)) : Namespaces.EMPTY;
            return provider.getFlowInterviewType(this, referencingType, namespace, names.get(names.size() - 1));
        }
        return null;
    }

    /**
     * A type known by this full name: built in, compiled together, or from the symbol provider
     * (an Apex type first, then an SObject type).
     */
    private TypeInfo findNamed(TypeInfo referencingType, String name) {
        TypeInfo type = TypeInfos.get(name);
        if (type == null) {
            // Lowercased, so a compiled type is found whatever case the reference is written in.
            type = compiler.getCompiledType(name.toLowerCase());
        }
        SymbolProvider provider = compiler.getInput().getSymbolProvider();
        // Without a symbol provider only built-in and compiled types are found.
        if (type == null && provider != null) {
            type = provider.find(this, referencingType, name);
            if (type == null) {
                type = provider.getSObjectType(referencingType, name);
            }
        }
        return type;
    }

    @Override
    public Result<MethodInfo> lookupMethodInfo(TypeInfo referencingType, IdentifierContext context,
            TypeInfo targetType, String name, List<TypeInfo> argumentTypes) {
        // A null target type finds no method and yields the error result.
        MethodInfo method = targetType == null ? null : CONSTRUCTOR.equals(name)
                ? choose(constructors(targetType), argumentTypes)
                : chooseMethod(methods(referencingType, context, targetType, name), context, argumentTypes);
        return method != null ? Result.of(method) : Result.error(I18nSupport.getLabel("method.does.not.exist",
                name, SignatureUtil.parameterTypesToString(argumentTypes), targetType));
    }

    /**
     * In a static or an object context a method of that kind is preferred; one of the other kind
     * is still found, so the call stays bound for navigation and hover.
     */
    private static MethodInfo chooseMethod(List<MethodInfo> candidates, IdentifierContext context,
            List<TypeInfo> argumentTypes) {
        // Other contexts, NONE among them, choose among all candidates at once.
        if (context == IdentifierContext.STATIC || context == IdentifierContext.OBJECT) {
            Predicate<MethodInfo> isStatic = m -> m.getModifiers().has(ModifierTypeInfos.STATIC);
            Predicate<MethodInfo> preferred = context == IdentifierContext.STATIC ? isStatic : isStatic.negate();
            MethodInfo method = choose(candidates.stream().filter(preferred).collect(Collectors.toList()), argumentTypes);
            if (method != null) {
                return method;
            }
        }
        return choose(candidates, argumentTypes);
    }

    /**
     * The declared constructors; a class declaring none has the implicit ones: no arguments, and
     * for exceptions also a message, a cause, or both.
     */
    private static Collection<MethodInfo> constructors(TypeInfo type) {
        Collection<MethodInfo> declared = type.methods().getConstructors();
        if (!declared.isEmpty() || type.getUnitType() != UnitType.CLASS) {
            return declared;
        }
        BuiltInMethodTable implicit = BuiltInMethodTable.of(type).constructor();
        if (ExceptionTypeInfoUtil.isException(type)) {
            implicit.constructor(TypeInfos.STRING).constructor(TypeInfos.EXCEPTION)
                    .constructor(TypeInfos.STRING, TypeInfos.EXCEPTION);
        }
        return implicit.build().getConstructors();
    }

    /**
     * The methods of that name in the target type and its super types, then Object's, and for an
     * unqualified call also those of the types the referencing type is nested in.
     */
    private static List<MethodInfo> methods(TypeInfo referencingType, IdentifierContext context, TypeInfo targetType,
            String name) {
        List<MethodInfo> methods = new ArrayList<>();
        for (TypeInfo type : TypeInfoUtil.hierarchy(targetType)) {
            methods.addAll(type.methods().get(name));
        }
        // Added after the hierarchy, so an exact match found there is chosen before one of
        // Object's.
        methods.addAll(TypeInfos.OBJECT.methods().get(name));
        if (context == IdentifierContext.NONE && referencingType != null) {
            for (TypeInfo outer = referencingType.getEnclosingType(); outer != null; outer = outer.getEnclosingType()) {
                for (TypeInfo type : TypeInfoUtil.hierarchy(outer)) {
                    methods.addAll(type.methods().get(name));
                }
            }
        }
        return methods;
    }

    /**
     * The first candidate whose parameter types are the argument types; else, of those the
     * arguments are assignable to, the one whose parameters are assignable to every other's (the
     * first such when several are); null when none fits. Unknown argument types fit any parameter.
     */
    private static MethodInfo choose(Collection<MethodInfo> candidates, List<TypeInfo> argumentTypes) {
        List<MethodInfo> fitting = new ArrayList<>();
        for (MethodInfo candidate : candidates) {
            List<TypeInfo> parameterTypes = candidate.getParameterTypes();
            if (parameterTypes.size() != argumentTypes.size()) {
                continue;
            }
            // An exact match returns at once, even when earlier candidates were only assignable.
            if (fits(argumentTypes, parameterTypes, TypeInfoEquivalence::isEquivalent)) {
                return candidate;
            }
            // A null argument type stands for an unknown one and fits any parameter.
            if (fits(argumentTypes, parameterTypes, (argument, parameter) -> argument == null
                    || TypeInfoUtil.isAssignable(argument, parameter))) {
                fitting.add(candidate);
            }
        }
        MethodInfo best = null;
        for (MethodInfo candidate : fitting) {
            // Best changes only to a strictly more specific candidate: its parameters assign to
            // best's but not back. With f(Object) then f(String), f(String) replaces it; in the
            // other order f(Object) does not replace f(String), and of two unrelated ones the
            // earlier stays.
            if (best == null || fits(candidate.getParameterTypes(), best.getParameterTypes(), TypeInfoUtil::isAssignable)
                    && !fits(best.getParameterTypes(), candidate.getParameterTypes(), TypeInfoUtil::isAssignable)) {
                best = candidate;
            }
        }
        return best;
    }

    private static boolean fits(List<TypeInfo> arguments, List<TypeInfo> parameters,
            BiPredicate<TypeInfo, TypeInfo> test) {
        // Both lists have the same length at every call, so only the first one's size is used.
        for (int i = 0; i < arguments.size(); i++) {
            if (!test.test(arguments.get(i), parameters.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Variable lookupVariableInfo(TypeInfo referencingType, ReferenceType referenceType,
            IdentifierContext context, TypeInfo startType, Identifier name) {
        String value = name.getValue();
        // A qualified name such as Type.x or expr.x looks only at startType's fields, never at
        // locals.
        if (context == IdentifierContext.STATIC || context == IdentifierContext.OBJECT) {
            return lookupField(startType, value, context == IdentifierContext.STATIC);
        }
        for (LocalVariableScope scope : locals) {
            LocalInfo local = scope.lookup(value);
            if (local != null) {
                return local;
            }
        }
        // Unqualified: the referencing type's fields of either kind, then the enclosing types
        // outward, preferring static fields but still taking an instance one.
        FieldInfo field = lookupField(referencingType, value, null);
        for (TypeInfo outer = referencingType == null ? null : referencingType.getEnclosingType();
                field == null && outer != null; outer = outer.getEnclosingType()) {
            field = lookupField(outer, value, true);
        }
        return field;
    }

    /**
     * The field of that name in the type or its super types, the nearest of the wanted kind
     * (static or not; null for either) first, else the nearest of the other kind.
     */
    private static FieldInfo lookupField(TypeInfo type, String name, Boolean wantStatic) {
        if (type == null) {
            return null;
        }
        FieldInfo otherKind = null;
        for (TypeInfo current : TypeInfoUtil.hierarchy(type)) {
            FieldInfo field = current.fields().get(name);
            if (field != null) {
                // Comparing the Boolean with a boolean unboxes it, which is why null is tested
                // first.
                if (wantStatic == null || field.getModifiers().has(ModifierTypeInfos.STATIC) == wantStatic) {
                    return field;
                }
                // Keeps the nearest of the other kind, used only when no wanted one turns up.
                otherKind = otherKind != null ? otherKind : field;
            }
        }
        return otherKind;
    }

    @Override
    public void pushLocals(LocalVariableScope scope) {
        // Each push needs a matching popLocals; a pop with no scope left throws
        // NoSuchElementException.
        locals.push(scope);
    }

    @Override
    public void popLocals() {
        locals.pop();
    }
}
