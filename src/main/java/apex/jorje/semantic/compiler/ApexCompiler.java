package apex.jorje.semantic.compiler;

import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.compiler.parser.ParserEngine.HiddenTokenBehavior;
import apex.jorje.semantic.symbol.resolver.StandardSymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Compiles source files together, stage by stage over all of them, so that they see each other's
 * types: parse, build, resolve, validate, then the input's additional pass.
 */
public class ApexCompiler {
    private final CompilationInput input;
    private final HiddenTokenBehavior hiddenTokenBehavior;
    private final CompilerContext context;
    private final Map<String, TypeInfo> compiledTypes = new HashMap<>();

    private ApexCompiler(Builder builder) {
        this.input = builder.input;
        this.hiddenTokenBehavior = builder.hiddenTokenBehavior;
        // Created before anything is compiled; compiledTypes is filled only later, during the
        // build stage.
        this.context = new CompilerContext(new StandardSymbolResolver(this));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * One unit per source file, in input order, compiled up to and including the stage.
     */
    public List<CodeUnit> compile(CompilerStage stage) {
        // Parsing always runs, whichever stage was requested.
        ParserEngine parser = ParserEngine.get(hiddenTokenBehavior);
        List<CodeUnit> units = input.getSourceFiles().stream()
                .map(source -> new CodeUnit(source, parser.parse(source.getBody())))
                .collect(Collectors.toList());
        // Stages compare by enum order, so asking for a later stage also runs every earlier one.
        if (stage.compareTo(CompilerStage.BUILD) >= 0) {
            units.forEach(CodeUnit::build);
            // Every unit is built before any is registered, and all are registered before
            // resolving starts, so each file's types are known by then.
            units.forEach(unit -> register(unit.getNode()));
        }
        if (stage.compareTo(CompilerStage.RESOLVE) >= 0) {
            // Each step runs over every unit before the next step begins: all headers, then all
            // members, then virtual methods.
            units.forEach(unit -> unit.resolveHeaders(context.getSymbolResolver()));
            units.forEach(unit -> unit.resolveMembers(context.getSymbolResolver()));
            units.forEach(unit -> unit.createVirtualMethods(context.getSymbolResolver()));
        }
        if (stage.compareTo(CompilerStage.VALIDATE) >= 0) {
            units.forEach(unit -> unit.validate(context.getSymbolResolver()));
        }
        // Skipped when the input has no visitor, even if the requested stage includes this pass.
        if (stage.compareTo(CompilerStage.ADDITIONAL_VALIDATE) >= 0 && input.getVisitor() != null) {
            units.forEach(unit -> unit.additionalValidate(input.getVisitor()));
        }
        return units;
    }

    private void register(Compilation node) {
        if (node != null) {
            // The first declaration of a lower-cased name wins; a later file that declares the
            // same name does not replace it.
            compiledTypes.putIfAbsent(node.getDefiningType().getApexName().toLowerCase(), node.getDefiningType());
            // Inner types are registered recursively; a null node, from a file with no
            // declaration, is skipped.
            node.getInnerTypes().forEach(this::register);
        }
    }

    /**
     * A type declared in the sources compiled, by its lower-cased Apex name ("outer.inner" for an
     * inner type); null for any other.
     */
    public TypeInfo getCompiledType(String lowerCaseApexName) {
        return compiledTypes.get(lowerCaseApexName);
    }

    public CompilationInput getInput() {
        return input;
    }

    public CompilerContext getCompilerContext() {
        return context;
    }

    public static final class Builder {
        private CompilationInput input;
        /**
         * Hidden tokens are ignored unless the caller chooses otherwise.
         */
        private HiddenTokenBehavior hiddenTokenBehavior = HiddenTokenBehavior.IGNORE;

        private Builder() {
        }

        public Builder setInput(CompilationInput input) {
            this.input = input;
            return this;
        }

        /**
         * Validation always collects every error; the settings are accepted for the callers' sake.
         */
        public Builder setValidationSettings(ValidationSettings validationSettings) {
            return this;
        }

        public Builder setHiddenTokenBehavior(HiddenTokenBehavior hiddenTokenBehavior) {
            this.hiddenTokenBehavior = hiddenTokenBehavior;
            return this;
        }

        public ApexCompiler build() {
            return new ApexCompiler(this);
        }
    }
}
