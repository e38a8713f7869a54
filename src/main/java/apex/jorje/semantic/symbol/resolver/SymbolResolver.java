package apex.jorje.semantic.symbol.resolver;

import apex.common.base.Result;
import apex.jorje.data.Identifier;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.expression.IdentifierContext;
import apex.jorje.semantic.ast.expression.ReferenceType;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.LocalVariableScope;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;

/**
 * Finds the types, methods and variables names refer to, as seen from a referencing type.
 */
public interface SymbolResolver {
    AccessEvaluator getAccessEvaluator();

    /**
     * Never null: an unresolved type (isResolved() false) when nothing has that name.
     */
    TypeInfo lookupTypeInfo(TypeInfo referencingType, TypeRef typeRef);

    /**
     * Null when no type has the dotted name.
     */
    TypeInfo lookupTypeInfo(TypeInfo referencingType, List<String> dottedName);

    /**
     * The method of targetType (or its super types) that the arguments fit, exactly before by
     * assignment; "&lt;init&gt;" finds constructors. An error result when none fits.
     */
    Result<MethodInfo> lookupMethodInfo(TypeInfo referencingType, IdentifierContext context, TypeInfo targetType,
            String name, List<TypeInfo> argumentTypes);

    /**
     * Null when nothing of that name is visible. With context NONE: locals from the innermost
     * scope out, then fields of the referencing type and its super types, then statics of its
     * enclosing types. STATIC: static fields of startType; OBJECT: instance fields of startType.
     */
    Variable lookupVariableInfo(TypeInfo referencingType, ReferenceType referenceType, IdentifierContext context,
            TypeInfo startType, Identifier name);

    /**
     * Makes the locals of a block (or a method's parameters) visible until the matching popLocals.
     */
    void pushLocals(LocalVariableScope locals);

    /**
     * Removes the scope of the latest pushLocals still open. Each push needs exactly one pop, in
     * reverse order; an unbalanced pair leaves the wrong locals visible to lookupVariableInfo,
     * which searches from the innermost scope out.
     */
    void popLocals();
}
