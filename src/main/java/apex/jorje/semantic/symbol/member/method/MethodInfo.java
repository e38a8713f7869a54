package apex.jorje.semantic.symbol.member.method;

import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;

/**
 * A method or constructor of a type.
 */
public interface MethodInfo extends Member {
    List<Parameter> getParameters();

    List<TypeInfo> getParameterTypes();

    /**
     * Void for constructors.
     */
    TypeInfo getReturnType();

    boolean isConstructor();

    Generated getGenerated();

    Signature getSignature();

    /**
     * The name as test runners and code lenses write it.
     */
    String getCanonicalName();

    /**
     * The signature used when emitting code, which may differ from getSignature().
     */
    Signature getEmitSignature();

    /**
     * getAsmMethodBuilder() lets callers set more before building.
     */
    AsmMethod getAsmMethod();

    AsmMethod.Builder getAsmMethodBuilder();
}
