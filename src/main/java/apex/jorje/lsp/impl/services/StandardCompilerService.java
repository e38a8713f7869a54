/*
 * Compiles Apex documents and source files into code units and caches them in an LRU keyed by each
 * file's known name, which is set to the document URI. A cached unit is reused only while the LRU
 * reports its source unchanged; otherwise the file is compiled again and the new unit is stored.
 * Each real compilation replaces the stored compiler, and getSymbolResolver answers from that last
 * compiler. A separate map keeps units for indexer startup until it is cleared. Every public entry
 * point is synchronized on the instance, so compilation and both caches are used by one thread at
 * a time.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.data.Locations;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.utils.CodeUnitLRU;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.common.TestAccessEvaluator;
import apex.jorje.semantic.common.TestQueryValidators;
import apex.jorje.semantic.compiler.ApexCompiler;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.CompilationInput;
import apex.jorje.semantic.compiler.CompilerStage;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.compiler.ValidationSettings;
import apex.jorje.semantic.compiler.parser.ParserEngine.HiddenTokenBehavior;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.compiler.sfdc.NoopCompilerProgressCallback;
import apex.jorje.semantic.compiler.sfdc.QueryValidator;
import apex.jorje.semantic.symbol.resolver.StandardSymbolResolver;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class StandardCompilerService implements ApexCompilerService {

  private static final Logger logger = LoggerFactory.getLogger(StandardCompilerService.class);
  private final CachingSymbolProvider symbolProvider;
  private final AccessEvaluator accessEvaluator;
  private final QueryValidator queryValidator;
  private final ApexDocumentService docService;
  /**
   * Keyed by known name; fetchCodeUnits and fetchCodeUnit read it, and clearCache(String) and
   * clearCache() evict from it, but they never touch codeUnitCache.
   */
  private final CodeUnitLRU codeUnitLRU = new CodeUnitLRU(100);
  // Separate cache for code units used during indexer startup; unlike the LRU, entries
  // stay here until the cache is explicitly cleared.
  private final Map<String, CodeUnit> codeUnitCache;
  /**
   * Set by the private compile on every real compilation and null until the first one, which
   * getSymbolResolver checks for.
   */
  private ApexCompiler compiler;

  @Inject
  public StandardCompilerService(
      CachingSymbolProvider symbolProvider, ApexDocumentService docService) {
    this.symbolProvider = symbolProvider;
    // These two collaborators are fixed here and passed into every CompilationInput that
    // createCompiler builds.
    this.accessEvaluator = new TestAccessEvaluator();
    this.queryValidator = new TestQueryValidators.Noop();
    this.docService = docService;
    this.codeUnitCache = new HashMap<>();

    Locations.useIndexFactory();
  }

  @Override
  public synchronized List<CodeUnit> compile(List<SourceFile> sourceFiles) {
    return fetchCodeUnits(sourceFiles);
  }

  @Override
  public synchronized CodeUnit compile(Document document) {
    return fetchCodeUnit(docToSource(document), null);
  }

  @Override
  public synchronized CodeUnit compile(Document document, String namespace) {
    return fetchCodeUnit(docToSource(document, namespace), null);
  }

  @Override
  public synchronized CodeUnit compile(
      Document document, AstVisitor<AdditionalPassScope> visitor) {
    return fetchCodeUnit(docToSource(document), visitor);
  }

  @Override
  public synchronized List<CodeUnit> compile(
      List<Document> documents, HiddenTokenBehavior hiddenTokenBehavior) {
    return fetchCodeUnits(docsToSources(documents));
  }

  @Override
  public synchronized SymbolResolver getSymbolResolver() {
    // Before any compilation, a throwaway compiler over an empty source list supplies the
    // resolver; the field is left null, so each such call builds a new one.
    if (compiler == null) {
      return new StandardSymbolResolver(
          createCompiler(ImmutableList.of(), null, HiddenTokenBehavior.IGNORE));
    }
    return compiler.getCompilerContext().getSymbolResolver();
  }

  @Override
  public synchronized void clearCache(String key) {
    codeUnitLRU.remove(key);
  }

  @Override
  public synchronized void clearCache() {
    codeUnitLRU.clear();
  }

  @Override
  public synchronized void cacheCodeUnitForIndexerStartup(CodeUnit codeUnit) {
    // Keyed by the unit's known name, so a second unit with the same name replaces the first.
    codeUnitCache.put(codeUnit.getSourceFile().getKnownName(), codeUnit);
  }

  @Override
  public synchronized CodeUnit getCachedCodeUnitForIndexerStartup(String name) {
    return codeUnitCache.get(name);
  }

  @Override
  public synchronized void clearIndexerStartupCache() {
    codeUnitCache.clear();
  }

  /**
   * Replacing the compiler field here is what makes later getSymbolResolver calls reflect this
   * batch; compilation runs through the ADDITIONAL_VALIDATE stage.
   */
  private synchronized List<CodeUnit> compile(
      List<SourceFile> sourceFiles,
      AstVisitor<AdditionalPassScope> visitor,
      HiddenTokenBehavior hiddenTokenBehavior) {
    compiler = createCompiler(sourceFiles, visitor, hiddenTokenBehavior);
    return compiler.compile(CompilerStage.ADDITIONAL_VALIDATE);
  }

  CodeUnit getMostRecentCodeUnit() {
    // Maps an empty Optional from the LRU to null for callers.
    return codeUnitLRU.getMostRecent().orElse(null);
  }

  void setMostRecentCodeUnit(CodeUnit codeUnit) {
    codeUnitLRU.setMostRecent(codeUnit);
  }

  private synchronized ApexCompiler createCompiler(
      List<SourceFile> sources,
      AstVisitor<AdditionalPassScope> visitor,
      HiddenTokenBehavior hiddenTokenBehavior) {
    CompilationInput input =
        new CompilationInput(
            sources,
            symbolProvider,
            accessEvaluator,
            queryValidator,
            visitor,
            NoopCompilerProgressCallback.get());

    // Validation collects multiple errors in one compilation, as its setting's name says.
    ValidationSettings validationSettings =
        ValidationSettings.builder()
            .setValidationBehavior(ValidationSettings.ValidationBehavior.COLLECT_MULTIPLE_ERRORS)
            .build();

    return ApexCompiler.builder()
        .setInput(input)
        .setValidationSettings(validationSettings)
        .setHiddenTokenBehavior(hiddenTokenBehavior)
        .build();
  }

  /**
   * The result is not in input order: cache hits are added while filtering, and fresh units are
   * appended afterwards. With inputs A (cached), B (new) and C (cached), the result is [A, C, B].
   * All uncached files are compiled together in one batch, and an empty input yields an empty list
   * without compiling.
   */
  synchronized List<CodeUnit> fetchCodeUnits(List<SourceFile> sourceFiles) {
    List<CodeUnit> codeUnits = new ArrayList<>();

    // build the list of source files which don't already have a cached copy
    List<SourceFile> uncachedSourceFiles = sourceFiles.stream()
        .filter(sourceFile -> {
          // The filter has a side effect on codeUnits; it relies on the stream being sequential,
          // which stream() gives.
          final CodeUnit codeUnit = getCodeUnitFromCache(sourceFile);

          if (codeUnit != null) {
            codeUnits.add(codeUnit);
            return false;
          } else {
            return true;
          }
        })
        .collect(Collectors.toList());

    if (!uncachedSourceFiles.isEmpty()) {
      // Skipping the empty case keeps the stored compiler from being replaced when everything came
      // from the cache.
      compile(uncachedSourceFiles, null, HiddenTokenBehavior.COLLECT_COMMENTS).forEach(codeUnit -> {
        try {
          // put declares a checked exception, which the forEach lambda cannot throw, so it is
          // rethrown unchecked.
          codeUnitLRU.put(codeUnit.getSourceFile().getKnownName(), codeUnit);
        } catch (InvalidPropertiesFormatException e) {
          throw new RuntimeException(e);
        }
        codeUnits.add(codeUnit);
      });
    }

    return codeUnits;
  }

  synchronized CodeUnit getCodeUnitFromCache(SourceFile sourceFile) {
    // A hit needs both an entry under this name and hasChanged reporting false against this
    // SourceFile, so the get below is not empty.
    if (codeUnitLRU.hasCodeUnit(sourceFile.getKnownName())
          && !codeUnitLRU.hasChanged(sourceFile.getKnownName(), sourceFile)) {
      return codeUnitLRU.get(sourceFile.getKnownName()).get();
    }

    return null;
  }

  synchronized CodeUnit fetchCodeUnit(
      SourceFile sourceFile, AstVisitor<AdditionalPassScope> visitor) {
    final Stopwatch stopwatch = Stopwatch.createStarted();

    final CodeUnit cachedCodeUnit = getCodeUnitFromCache(sourceFile);
    if (cachedCodeUnit != null) {
      // On a hit, a visitor runs its additional pass on the cached unit instead of forcing a
      // recompile.
      if (visitor != null) {
        cachedCodeUnit.additionalValidate(visitor);
      }
      logger.debug("Fetched code unit for \"{}\" from cache. Evaluated with vistor in {}ms",
          Optional.of(sourceFile.getKnownName()).orElse("Unknown"),
          stopwatch.elapsed(TimeUnit.MILLISECONDS));

      return cachedCodeUnit;
    }

    // Make sure to clear any existing code unit from the cache
    codeUnitLRU.remove(sourceFile.getKnownName());

    // A single source is compiled, so the first unit is taken as its result.
    final CodeUnit codeUnit =
        compile(List.of(sourceFile), visitor, HiddenTokenBehavior.COLLECT_COMMENTS).get(0);

    try {
      // The new unit is stored under the same key just removed, making it the hit for the next
      // unchanged request.
      codeUnitLRU.put(sourceFile.getKnownName(), codeUnit);
    } catch (InvalidPropertiesFormatException e) {
      throw new RuntimeException(e);
    }
    logger.debug("Compiled code unit for {} in {}ms",
        Optional.of(sourceFile.getKnownName()).orElse("Unknown"),
        stopwatch.elapsed(TimeUnit.MILLISECONDS));
    return codeUnit;
  }

  private synchronized List<SourceFile> docsToSources(List<Document> documents) {
    return documents.stream()
        .map(doc -> docToSource(doc, docService.retrieveNamespace(doc.getUri())))
        .collect(Collectors.toList());
  }

  private synchronized List<SourceFile> docsToSources(List<Document> documents, String namespace) {
    return documents.stream()
        .map(doc -> docToSource(doc, namespace))
        .collect(Collectors.toList());
  }

  private synchronized SourceFile docToSource(Document doc) {
    // Uses the namespace the document service reports for this URI.
    return docToSource(doc, docService.retrieveNamespace(doc.getUri()));
  }

  private synchronized SourceFile docToSource(Document doc, String namespace) {
    // The URI string becomes the known name used as the cache key; whether the file is a faux
    // class sets both the file-based and the trusted flag.
    return SourceFile.builder()
        .setBody(doc.getSource())
        .setKnownName(doc.getUri().toString())
        .setNamespace(Namespaces.create(namespace))
        .setFileBased(docService.isFauxClass(doc.getUri()))
        .setTrusted(docService.isFauxClass(doc.getUri()))
        .build();
  }
}
