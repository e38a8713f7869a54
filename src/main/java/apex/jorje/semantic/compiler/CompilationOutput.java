package apex.jorje.semantic.compiler;

import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Map;

/**
 * The result of compiling a type: the type and those of its inner types, by Apex name.
 */
public final class CompilationOutput {
    private final TypeInfo type;
    /**
     * Keys are the inner types' Apex names. The map is stored as passed, without a copy, and
     * nested outputs can hold their own inner maps.
     */
    private final Map<String, CompilationOutput> innerOutputs;

    public CompilationOutput(TypeInfo type, Map<String, CompilationOutput> innerOutputs) {
        this.type = type;
        this.innerOutputs = innerOutputs;
    }

    public TypeInfo getType() {
        return type;
    }

    public Map<String, CompilationOutput> getInnerOutputs() {
        return innerOutputs;
    }
}
