/*
 * Holds one source file's state across the compiler's stages: build creates the semantic tree from
 * the parse result, then header resolution, member resolution, virtual method creation, validation
 * and the additional pass each work on that tree, and callers run them in that order. Every stage
 * after build runs only when the tree exists. Each stage runs inside guard, which turns a
 * RuntimeException into an InternalException kept apart from the semantic errors. Errors from
 * resolution and validation collect in one Errors object that all of those stages share.
 */
package apex.jorje.semantic.compiler;

import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.VirtualMethodsCreator;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.compiler.parser.ParseResult;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.exception.CompilationException;
import apex.jorje.services.exception.InternalException;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * One source file being compiled: its parse result, its semantic tree and its errors. A stage that
 * fails inside the compiler records an InternalException and leaves the unit as it was.
 */
public class CodeUnit {
    private final SourceFile sourceFile;
    private final ParseResult parseResult;
    /**
     * Semantic errors shared by every stage, including each ValidationScope that validate creates.
     */
    private final Errors errors = new Errors();
    /**
     * Faults caught by guard; getErrors reports them after the parse and semantic errors.
     */
    private final List<CompilationException> internalErrors = new ArrayList<>();
    /**
     * Null until build succeeds, and stays null when the parser found no declaration or building
     * threw.
     */
    private Compilation node;

    CodeUnit(SourceFile sourceFile, ParseResult parseResult) {
        this.sourceFile = sourceFile;
        this.parseResult = parseResult;
    }

    void build() {
        // If create throws, the assignment never happens, so node stays null and every later stage
        // is skipped.
        guard(() -> node = AstNodes.get().create(parseResult.getUnit(), sourceFile));
    }

    void resolveHeaders(SymbolResolver symbols) {
        ifBuilt(compilation -> compilation.resolveHeader(symbols, errors));
    }

    void resolveMembers(SymbolResolver symbols) {
        ifBuilt(compilation -> compilation.resolveMembers(symbols, errors));
    }

    void createVirtualMethods(SymbolResolver symbols) {
        ifBuilt(compilation -> createVirtualMethods(compilation, symbols));
    }

    /**
     * Recurses through the outer type and every inner type, creating virtual methods for each
     * defining type and recording each problem found against that type's compilation.
     */
    private void createVirtualMethods(Compilation compilation, SymbolResolver symbols) {
        Multimap<TypeInfo, CompilationException> found = ArrayListMultimap.create();
        VirtualMethodsCreator.create(found, symbols, compilation.getDefiningType());
        // The multimap's keys are ignored: every error is marked on the compilation being
        // processed, whichever type it was filed under.
        found.values().forEach(error -> errors.markInvalid(compilation, error.getError()));
        compilation.getInnerTypes().forEach(inner -> createVirtualMethods(inner, symbols));
    }

    void validate(SymbolResolver symbols) {
        // Builds a fresh ValidationScope on each call, sharing this unit's Errors so that
        // validation errors join those from resolution.
        ifBuilt(compilation -> compilation.validate(symbols, new ValidationScope(symbols, errors)));
    }

    /**
     * Runs a visitor over the validated tree.
     */
    public void additionalValidate(AstVisitor<AdditionalPassScope> visitor) {
        // The additional pass gets a new AdditionalPassScope on each call, so no state carries
        // over between runs.
        ifBuilt(compilation -> compilation.traverse(visitor, new AdditionalPassScope()));
    }

    private void ifBuilt(Consumer<Compilation> stage) {
        if (node != null) {
            guard(() -> stage.accept(node));
        }
    }

    private void guard(Runnable stage) {
        try {
            stage.run();
        } catch (RuntimeException e) {
            // Only the exception's string form is kept, with no location; an Error is not caught
            // here and still propagates.
            internalErrors.add(new InternalException(Locations.NONE, String.valueOf(e)));
        }
    }

    public SourceFile getSourceFile() {
        return sourceFile;
    }

    /**
     * The type declared by the unit; null when the parser found no declaration.
     */
    public TypeInfo getType() {
        return node == null ? null : node.getDefiningType();
    }

    /**
     * The semantic tree; null when the parser found no declaration.
     */
    public Compilation getNode() {
        return node;
    }

    public CompilationOutput getOutput() {
        // Null when no tree exists, as with getType.
        return node == null ? null : node.getOutput();
    }

    /**
     * The parse errors, then the semantic errors, then faults of the compiler.
     */
    public Collection<CompilationException> getErrors() {
        // Builds a new immutable list on each call, so a list taken earlier does not show errors
        // added by later stages.
        return ImmutableList.<CompilationException>builder().addAll(parseResult.getErrors())
                .addAll(errors.getErrors()).addAll(internalErrors).build();
    }
}
