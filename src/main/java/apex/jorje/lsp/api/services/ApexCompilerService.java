package apex.jorje.lsp.api.services;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import java.util.List;

/**
 * Turns Apex source into CodeUnits and keeps two caches: one keyed by source file location, and a
 * separate one filled only while the indexer starts up.
 */
public interface ApexCompilerService {

    List<CodeUnit> compile(List<SourceFile> sourceFiles);

    CodeUnit compile(Document doc);

    CodeUnit compile(Document doc, String namespace);

    /**
     * Runs the given visitor as an extra pass over the compiled tree, so callers can collect
     * results without walking the AST themselves.
     */
    CodeUnit compile(Document doc, AstVisitor<AdditionalPassScope> customPass);

    List<CodeUnit> compile(
            List<Document> docs, ParserEngine.HiddenTokenBehavior hiddenTokenBehavior);

    SymbolResolver getSymbolResolver();

    void clearCache(String sourceFileLocation);

    void clearCache();

    /**
     * Entries stay until clearIndexerStartupCache is called, so call it once indexing finishes to
     * release the units.
     */
    void cacheCodeUnitForIndexerStartup(CodeUnit codeUnit);

    CodeUnit getCachedCodeUnitForIndexerStartup(String sourceFileLocation);

    void clearIndexerStartupCache();
}
