/*
 * Tests the standard symbol resolver against a small hand-built hierarchy: Base holds Base.Inner,
 * and Child extends Base and holds Child.Nested. Every type is registered in a map that backs the
 * resolver's symbol provider, and the compiler it wraps has no source files. The tests cover type
 * references with generics and arrays, overload and constructor choice, and variable lookup
 * through pushed local scopes, fields, enclosing types and super types. Field initialisers run top
 * to bottom, so the map and the resolver exist before type() registers into them, and each type is
 * built after the types it refers to.
 */
package apex.jorje.semantic.symbol.resolver;

import apex.jorje.data.Identifier;
import apex.jorje.data.Identifiers;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.semantic.ast.expression.IdentifierContext;
import apex.jorje.semantic.ast.expression.ReferenceType;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.common.TestAccessEvaluator;
import apex.jorje.semantic.common.TestQueryValidators;
import apex.jorje.semantic.compiler.ApexCompiler;
import apex.jorje.semantic.compiler.CompilationInput;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.ValidationSettings;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.compiler.sfdc.NoopCompilerProgressCallback;
import apex.jorje.semantic.symbol.member.method.BuiltInMethodTable;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.LocalVariableScope;
import apex.jorje.semantic.symbol.member.variable.StandardFieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldTable;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.parent.StandardParentTable;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StandardSymbolResolverTest {
    /**
     * Keys are lower-cased names, both here and in the provider's find, so type lookup ignores
     * case.
     */
    private final Map<String, TypeInfo> provided = new HashMap<>();
    /**
     * The compiler has an empty source list, the map-backed provider and a no-op query validator.
     * It is set to collect multiple errors rather than stop at the first.
     */
    private final SymbolResolver symbols = new StandardSymbolResolver(ApexCompiler.builder()
            .setInput(new CompilationInput(ImmutableList.of(), new MapSymbolProvider(), new TestAccessEvaluator(),
                    new TestQueryValidators.Noop(), null, NoopCompilerProgressCallback.get()))
            .setValidationSettings(ValidationSettings.builder()
                    .setValidationBehavior(ValidationSettings.ValidationBehavior.COLLECT_MULTIPLE_ERRORS).build())
            .setHiddenTokenBehavior(ParserEngine.HiddenTokenBehavior.IGNORE)
            .build());

    /**
     * Base carries the static String field Shared, which later tests reach from Nested and from
     * Child.
     */
    private final TypeInfo base = type("Base", null, null, fields -> fields.add(field("Shared", true)));
    private final TypeInfo inner = type("Base.Inner", base, null, fields -> { });
    /**
     * Child extends Base and adds the instance field count.
     */
    private final TypeInfo child = type("Child", null, base, fields -> fields.add(field("count", false)));
    private final TypeInfo nested = type("Child.Nested", child, null, fields -> { });

    /**
     * Builds a type whose field table is filled only after the type is built. The consumer writes
     * into the same table object the type was given. The type is then registered under its
     * lower-cased name, so a later lookup of "child.nested" finds it.
     */
    private TypeInfo type(String name, TypeInfo enclosing, TypeInfo superType, Consumer<FieldTable> fields) {
        StandardParentTable parents = new StandardParentTable();
        parents.resolveSuperTypes(superType);
        FieldTable table = new StandardFieldTable();
        // Every type gets the same methods: instance overloads m(Object), m(Long) and m(String), a
        // static m(Id) returning Integer, and a constructor taking String.
        TypeInfo type = StandardTypeInfoImpl.builder().setApexName(name).setEnclosingType(enclosing).setParents(parents)
                .setFields(table)
                .setMethods(t -> BuiltInMethodTable.of(t).method(TypeInfos.VOID, "m", TypeInfos.OBJECT)
                        .method(TypeInfos.VOID, "m", TypeInfos.LONG).method(TypeInfos.VOID, "m", TypeInfos.STRING)
                        .staticMethod(TypeInfos.INTEGER, "m", TypeInfos.ID).constructor(TypeInfos.STRING).build())
                .build();
        fields.accept(table);
        provided.put(name.toLowerCase(), type);
        return type;
    }

    private StandardFieldInfo field(String name, boolean isStatic) {
        // A non-static field gets null modifiers rather than an empty group.
        ModifierGroup modifiers = isStatic ? ModifierGroup.builder().addModifiers(ModifierTypeInfos.STATIC).build() : null;
        return StandardFieldInfo.builder().setName(name).setType(TypeInfos.STRING).setModifiers(modifiers).build();
    }

    /**
     * Splits on dots into one identifier per segment, so "system.string" becomes the two
     * identifiers system and string, followed by the given type arguments.
     */
    private static TypeRef ref(String dotted, TypeRef... arguments) {
        List<Identifier> names = Arrays.stream(dotted.split("\\.")).map(Identifiers::newIdentifier).collect(Collectors.toList());
        return new TypeRefs.ClassTypeRef(names, Arrays.asList(arguments));
    }

    @Test
    void resolvesTypeReferences() {
        // The array reference resolves as a List and "system.string" resolves to String. The
        // printed form has no spaces: Map<String,List<Integer>>.
        TypeInfo map = symbols.lookupTypeInfo(child, ref("Map", ref("system.string"), new TypeRefs.ArrayTypeRef(ref("Integer"))));
        assertEquals("Map<String,List<Integer>>", map.toString());
        // Member signatures of the resolved Map substitute its type arguments. get(String) returns
        // the value type, and values() wraps it in another List.
        assertEquals("List<Integer>", symbols.lookupMethodInfo(child, IdentifierContext.OBJECT, map, "get",
                ImmutableList.of(TypeInfos.STRING)).get().getReturnType().getApexName());
        assertEquals("List<List<Integer>>", symbols.lookupMethodInfo(child, IdentifierContext.OBJECT, map, "values",
                ImmutableList.of()).get().getReturnType().getApexName(), "placeholders inside generic members");
        // Nested does not declare or enclose Inner directly. It is found through Nested's
        // enclosing type Child and Child's super type Base.
        assertSame(inner, symbols.lookupTypeInfo(nested, ref("Inner")), "inner type of the enclosing type's super type");
        assertSame(inner, symbols.lookupTypeInfo(null, ref("Child.Inner")), "inner type through the outer's super type");
        // An unresolvable type argument leaves the whole type unresolved, but its Apex name still
        // shows the written name.
        TypeInfo missing = symbols.lookupTypeInfo(child, ref("List", ref("Nope")));
        assertFalse(missing.isResolved());
        assertEquals("List<Nope>", missing.getApexName());
    }

    @Test
    void choosesOverloadsByArgumentTypes() {
        // Integer has no exact overload, so Long is picked over Object as the closest widening. Id
        // matches String, and Date only fits Object.
        assertEquals("Child.m(String)", method(IdentifierContext.OBJECT, TypeInfos.STRING), "exact match");
        assertEquals("Child.m(Long)", method(IdentifierContext.OBJECT, TypeInfos.INTEGER), "most specific widening");
        assertEquals("Child.m(String)", method(IdentifierContext.OBJECT, TypeInfos.ID), "Id is a String");
        assertEquals("Child.m(Object)", method(IdentifierContext.OBJECT, TypeInfos.DATE));
        // In a static context only the static m(Id) is a candidate, so the String argument goes to
        // it. The Integer return type shows which overload won.
        assertEquals("Integer", symbols.lookupMethodInfo(child, IdentifierContext.STATIC, child, "m",
                ImmutableList.of(TypeInfos.STRING)).get().getReturnType().getApexName(), "a static one, though an instance one is exact");
        // No overload takes two arguments, so the result carries this error text instead of a
        // method.
        assertEquals("Method does not exist or incorrect signature: m(String, String) from the type Child",
                symbols.lookupMethodInfo(child, IdentifierContext.OBJECT, child, "m",
                        ImmutableList.of(TypeInfos.STRING, TypeInfos.STRING)).getError());
    }

    /**
     * Resolves m on Child from Child with a single argument and returns the chosen method's
     * printed signature.
     */
    private String method(IdentifierContext context, TypeInfo argument) {
        return symbols.lookupMethodInfo(child, context, child, "m", ImmutableList.of(argument)).get().toString();
    }

    /**
     * Constructors are looked up under the name "<init>" with no identifier context. MyException
     * declares none and extends Exception, so it gets an implicit (String, Exception) constructor.
     * Child's declared String constructor accepts an Id and suppresses any implicit no-argument
     * one.
     */
    @Test
    void findsConstructorsIncludingImplicitOnes() {
        StandardParentTable parents = new StandardParentTable();
        parents.resolveSuperTypes(TypeInfos.EXCEPTION);
        TypeInfo myException = StandardTypeInfoImpl.builder().setApexName("MyException").setParents(parents).build();
        assertEquals("MyException.MyException(String,Exception)", constructor(myException, TypeInfos.STRING,
                TypeInfos.EXCEPTION));
        assertEquals("Child.Child(String)", constructor(child, TypeInfos.ID));
        assertTrue(symbols.lookupMethodInfo(child, IdentifierContext.NONE, child, "<init>", ImmutableList.of())
                .hasError(), "no implicit constructor beside a declared one");
        assertTrue(symbols.lookupMethodInfo(child, IdentifierContext.NONE, myException, "<init>",
                ImmutableList.of(TypeInfos.INTEGER)).hasError());
    }

    /**
     * The referencing type is always Child, whatever type is constructed.
     */
    private String constructor(TypeInfo type, TypeInfo... arguments) {
        return symbols.lookupMethodInfo(child, IdentifierContext.NONE, type, "<init>", Arrays.asList(arguments))
                .get().toString();
    }

    /**
     * Local scopes form a stack in which the last pushed scope is searched first, and names match
     * without case. After both scopes are popped, lookup falls back to Child's own field and then
     * outward to enclosing and super types. An unknown name yields null rather than an error.
     */
    @Test
    void looksVariablesUpFromLocalsOutward() {
        LocalVariableScope outerScope = new LocalVariableScope();
        LocalVariableScope innerScope = new LocalVariableScope();
        LocalInfo outerCount = new LocalInfo(child, Identifiers.newIdentifier("count"), TypeInfos.INTEGER, null);
        LocalInfo innerCount = new LocalInfo(child, Identifiers.newIdentifier("COUNT"), TypeInfos.LONG, null);
        outerScope.add(outerCount);
        innerScope.add(innerCount);
        symbols.pushLocals(outerScope);
        symbols.pushLocals(innerScope);
        assertSame(innerCount, lookup(child, IdentifierContext.NONE, child, "count"));
        symbols.popLocals();
        assertSame(outerCount, lookup(child, IdentifierContext.NONE, child, "Count"));
        symbols.popLocals();
        // Field tables are read with the lower-cased name, even though Base declared its field as
        // "Shared".
        assertSame(child.fields().get("count"), lookup(child, IdentifierContext.NONE, child, "count"));
        assertSame(base.fields().get("shared"), lookup(nested, IdentifierContext.NONE, nested, "shared"),
                "a static of the enclosing type's super type");
        // In a static context starting at Child, the static field inherited from Base is still
        // found.
        assertSame(base.fields().get("shared"), lookup(nested, IdentifierContext.STATIC, child, "Shared"));
        assertNull(lookup(nested, IdentifierContext.NONE, nested, "nothing"));
    }

    /**
     * Every lookup is a load, not a store, of the named variable.
     */
    private Object lookup(TypeInfo referencingType, IdentifierContext context, TypeInfo startType, String name) {
        return symbols.lookupVariableInfo(referencingType, ReferenceType.LOAD, context, startType,
                Identifiers.newIdentifier(name));
    }

    /**
     * Only find is backed by the map. The provider supplies no SObject, Visualforce component,
     * flow interview, aggregate result, page reference, label or quick action lookups, and treats
     * no namespace as dynamic.
     */
    private class MapSymbolProvider implements SymbolProvider {
        @Override
        public TypeInfo find(SymbolResolver resolver, TypeInfo referencingType, String fullName) {
            // Lower-casing here matches the keys written by type(), so "Child.Inner" and
            // "child.inner" find the same entry.
            return provided.get(fullName.toLowerCase());
        }

        @Override
        public TypeInfo getVfComponentType(SymbolResolver resolver, TypeInfo type, Namespace namespace, String name) {
            return null;
        }

        @Override
        public TypeInfo getFlowInterviewType(SymbolResolver resolver, TypeInfo type, Namespace namespace, String name) {
            return null;
        }

        @Override
        public TypeInfo getSObjectType(TypeInfo referencingType, String name) {
            return null;
        }

        @Override
        public TypeInfo getAggregateResultType(TypeInfo referencingType) {
            return null;
        }

        @Override
        public String getPageReference(TypeInfo referencingType, String name) {
            return null;
        }

        @Override
        public boolean hasLabelField(TypeInfo referencingType, Namespace namespace, String name) {
            return false;
        }

        @Override
        public String getQuickAction(TypeInfo referencingType, String entity, String name) {
            return null;
        }

        @Override
        public boolean isDynamicTypeNamespace(String namespace) {
            return false;
        }

        @Override
        public boolean isDynamicTypeNamespace(String namespace, String module) {
            return false;
        }
    }
}
