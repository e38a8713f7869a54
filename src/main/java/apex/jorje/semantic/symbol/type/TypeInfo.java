package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.type.naming.TypeNameProvider;
import apex.jorje.semantic.symbol.type.parent.ParentTable;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

import com.google.common.base.Equivalence;

import java.util.List;
import java.util.function.Function;

/**
 * A type: built in, declared in source, from the index, generic, a modifier or an annotation.
 * Its toString() is its Apex name.
 */
public interface TypeInfo extends TypeNameProvider {
    /**
     * Ready-made functions for turning a collection of types into a list of names.
     */
    Function<TypeNameProvider, String> TO_APEX_NAME = TypeNameProvider::getApexName;
    Function<TypeNameProvider, String> TO_BYTECODE_NAME = TypeNameProvider::getBytecodeName;

    /**
     * False only for the UnresolvedTypeInfo a failed lookup returns.
     */
    boolean isResolved();

    Namespace getNamespace();

    UnitType getUnitType();

    BasicType getBasicType();

    ModifierGroup getModifiers();

    /**
     * The type this one is declared in, or null for a top-level type.
     */
    TypeInfo getEnclosingType();

    CodeUnitDetails getCodeUnitDetails();

    /**
     * Super type and interfaces; may be a table shared by many types, as for SObjects.
     */
    ParentTable parents();

    FieldTable fields();

    MethodTable methods();

    /**
     * The methods a type gets from its super types that it does not declare itself.
     */
    MethodTable virtualMethods();

    /**
     * Empty unless this is a reified generic type such as List&lt;String&gt;.
     */
    List<TypeInfo> getTypeArguments();

    String getTypeSignature();

    Equivalence.Wrapper<TypeInfo> getEquivalenceWrapper();

    <T> T accept(TypeInfoVisitor<T> visitor);
}
