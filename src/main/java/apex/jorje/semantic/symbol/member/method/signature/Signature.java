package apex.jorje.semantic.symbol.member.method.signature;

import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A method's name with its parameter and return types. Its toString(), e.g.
 * "Outer.Inner.run(String,List<Integer>)", is the key references to the method are stored under,
 * so it must not change.
 */
public final class Signature {
    private final TypeInfo definingType;
    private final String name;
    private final TypeInfo returnType;
    private final List<TypeInfo> parameterTypes;

    /**
     * The defining type may be null, e.g. for an emit signature.
     */
    public Signature(TypeInfo definingType, String name, TypeInfo returnType, List<TypeInfo> parameterTypes) {
        this.definingType = definingType;
        this.name = name;
        this.returnType = returnType;
        // Copied, so later changes to the caller's list do not show here. A null element makes
        // ImmutableList throw.
        this.parameterTypes = ImmutableList.copyOf(parameterTypes);
    }

    public TypeInfo getDefiningType() {
        return definingType;
    }

    public String getName() {
        return name;
    }

    public TypeInfo getReturnType() {
        return returnType;
    }

    public List<TypeInfo> getParameterTypes() {
        return parameterTypes;
    }

    @Override
    public String toString() {
        // The return type is left out, so "String run()" and "void run()" in Outer both give
        // "Outer.run()". With no defining type, the text starts at the name, as in "run(Integer)".
        return (definingType == null ? "" : definingType.getApexName() + ".") + name
                + parameterTypes.stream().map(TypeInfo::getApexName).collect(Collectors.joining(",", "(", ")"));
    }
}
