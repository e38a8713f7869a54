package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.StandardMethodTable;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;
import apex.jorje.semantic.symbol.type.naming.TypeNameUtil;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * List, Set and Map. The unreified type (e.g. List) has placeholder arguments; a reified one (e.g.
 * List&lt;String&gt;) has the real arguments and the unreified type's methods with the placeholders
 * replaced. Each use builds its own, so it never holds the arguments of an earlier compilation.
 */
public class GenericTypeInfo extends AbstractTypeInfo {
    private final GenericTypeInfo unreified;
    private final List<TypeInfo> arguments;

    private GenericTypeInfo(Builder builder) {
        super(builder);
        // A null unreified type marks the root, so getUnreifiedType of an unreified type returns
        // the type itself.
        this.unreified = builder.unreified != null ? builder.unreified : this;
        this.arguments = builder.arguments;
    }

    /**
     * An unreified type, e.g. List with the placeholder T and the methods written with T.
     */
    static GenericTypeInfo createUnreified(String name, BasicType basicType, List<TypeInfo> placeholders,
            Initializer<MethodTable, TypeInfo> methods) {
        return new Builder(null, placeholders)
                .setApexName(name)
                .setNamespace(Namespaces.SYSTEM)
                .setBasicType(basicType)
                .setMethods(Initializers.memoize(methods))
                .build();
    }

    /**
     * The unreified type given these arguments, e.g. List and [String] give List&lt;String&gt;.
     */
    public static GenericTypeInfo create(GenericTypeInfo unreifiedType, List<TypeInfo> arguments) {
        // Always starts from the root, so List<String> with [Integer] gives List<Integer>, not a
        // type built on List<String>.
        GenericTypeInfo root = unreifiedType.getUnreifiedType();
        return new Builder(root, arguments)
                .setApexName(TypeNameUtil.createApexName(root, arguments))
                .setBytecodeName(TypeNameUtil.createBytecodeName(root, arguments))
                .setNamespace(root.getNamespace())
                .setBasicType(root.getBasicType())
                .setMethods(Initializers.memoize(type -> substitute(root, arguments, type)))
                .build();
    }

    private static MethodTable substitute(GenericTypeInfo root, List<TypeInfo> arguments, TypeInfo reified) {
        MethodTable table = new StandardMethodTable();
        for (MethodInfo method : root.methods().all()) {
            // The root's type arguments are its placeholders, passed with the real arguments for
            // reify to replace.
            table.add(GenericTypeInfoUtil.reify(method, reified, root.getTypeArguments(), arguments));
        }
        return table;
    }

    public GenericTypeInfo getUnreifiedType() {
        return unreified;
    }

    /**
     * The placeholders for an unreified type, the real arguments otherwise.
     */
    @Override
    public List<TypeInfo> getTypeArguments() {
        return arguments;
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    private static class Builder extends AbstractTypeInfo.Builder<Builder, GenericTypeInfo> {
        private final GenericTypeInfo unreified;
        private final List<TypeInfo> arguments;

        private Builder(GenericTypeInfo unreified, List<TypeInfo> arguments) {
            this.unreified = unreified;
            // Copied so later changes to the caller's list do not reach the type.
            // ImmutableList.copyOf throws NullPointerException on a null argument.
            this.arguments = ImmutableList.copyOf(arguments);
        }

        @Override
        public GenericTypeInfo build() {
            return new GenericTypeInfo(this);
        }
    }
}
