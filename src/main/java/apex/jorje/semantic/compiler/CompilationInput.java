package apex.jorje.semantic.compiler;

import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.compiler.sfdc.CompilerProgressCallback;
import apex.jorje.semantic.compiler.sfdc.QueryValidator;
import apex.jorje.semantic.symbol.resolver.SymbolProvider;

import java.util.List;

/**
 * What a compilation works on: the sources compiled together, where other types come from, the
 * organisation, and the visitor of the additional pass (null for none). The query validator and the
 * progress callback are opaque to this compiler.
 */
public final class CompilationInput {
    private final List<SourceFile> sourceFiles;
    private final SymbolProvider symbolProvider;
    private final AccessEvaluator accessEvaluator;
    private final AstVisitor<AdditionalPassScope> visitor;

    public CompilationInput(List<SourceFile> sourceFiles, SymbolProvider symbolProvider, AccessEvaluator accessEvaluator,
            QueryValidator queryValidator, AstVisitor<AdditionalPassScope> visitor,
            CompilerProgressCallback progressCallback) {
        // The list is stored as given, not copied, so later changes made by the caller show
        // through.
        this.sourceFiles = sourceFiles;
        this.symbolProvider = symbolProvider;
        this.accessEvaluator = accessEvaluator;
        // A null visitor makes ApexCompiler skip the additional pass.
        this.visitor = visitor;
    }

    public List<SourceFile> getSourceFiles() {
        return sourceFiles;
    }

    public SymbolProvider getSymbolProvider() {
        return symbolProvider;
    }

    public AccessEvaluator getAccessEvaluator() {
        return accessEvaluator;
    }

    public AstVisitor<AdditionalPassScope> getVisitor() {
        return visitor;
    }
}
