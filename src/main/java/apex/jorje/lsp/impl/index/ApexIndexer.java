/*
 * Keeps a persistent ND index of Apex types in step with the workspace source, together with the
 * reference locations found in each compiled file. startUp scans the standard-object,
 * custom-object and project class URIs and compares each with its stored resource file by
 * last-scan time and size. It groups the files into create, update and delete work, then compiles
 * and inserts them and regenerates the typings. After startup, watched-file events queue in
 * fileEvents and are drained by runOneIteration on a fixed-rate schedule, while handleDidChange
 * reindexes an edited document and its dependent compilations. Most methods synchronize on the
 * instance, so startup, polling and edits run one at a time, and startupLatch is released when
 * each startup ends.
 */
package apex.jorje.lsp.impl.index;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.api.workspace.DependentCompilationTracker;
import apex.jorje.lsp.api.workspace.WorkspaceChangeListener;
import apex.jorje.lsp.impl.clients.VSCode;
import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.references.ReferenceInfo;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.typings.Typings;
import apex.jorje.lsp.impl.utils.ApexIndexerOperationEnum;
import apex.jorje.lsp.impl.utils.ApexIndexerOperationForUri;
import apex.jorje.lsp.impl.utils.ParentTableUtil;
import apex.jorje.lsp.impl.utils.ParentTableVisitor;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.lsp.impl.utils.SourceGroupEnum;
import apex.jorje.lsp.impl.utils.TypeUsageSiteProcessor;
import apex.jorje.lsp.impl.utils.TypeUsageSiteUtil;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.expression.CastExpression;
import apex.jorje.semantic.ast.expression.InstanceOfExpression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.NewListInitExpression;
import apex.jorje.semantic.ast.expression.NewListLiteralExpression;
import apex.jorje.semantic.ast.expression.NewMapInitExpression;
import apex.jorje.semantic.ast.expression.NewMapLiteralExpression;
import apex.jorje.semantic.ast.expression.NewObjectExpression;
import apex.jorje.semantic.ast.expression.NewSetInitExpression;
import apex.jorje.semantic.ast.expression.NewSetLiteralExpression;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.SuperMethodCallExpression;
import apex.jorje.semantic.ast.expression.ThisMethodCallExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.FieldDeclaration;
import apex.jorje.semantic.ast.statement.TypeWhenBlock;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.statement.WhenCases;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.FileEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ApexIndexer is responsible for
 * making sure the apex.db index is up to date.  The apex.db index is constructed
 * by compiling both faux classes and SFDX maintained classes and the {@link TypeInfo}s
 * for each file are collected. The TypeInfos are then converted to
 * ND representations and stored in apex.db.  Only a few TypeInfos are stored
 * for each file - the TypeInfo for the top level type and any types nested
 * within the top level type.
 * <p>
 * When the ApexIndexer starts up, it walks through all of the sfdx
 * maintained source files and the faux classes.  It then goes through the
 * backing apex.db and determines which, if any files are different,
 * have been deleted, or are missing.  Afterwards, file watcher events and
 * document changes keep the index in sync.
 */
@Singleton
public class ApexIndexer extends AbstractScheduledService implements WorkspaceChangeListener, DocumentLifecycleHandler {

  private static final Logger logger = LoggerFactory.getLogger(ApexIndexer.class);
  /**
   * A glob with ** crosses directory boundaries, so any path ending in .cls matches at any depth;
   * runOneIteration uses it to select Apex class events.
   */
  public static final PathMatcher CLS_MATCHER = FileSystems.getDefault().getPathMatcher("glob:**.cls");
  public static final PathMatcher TRG_MATCHER = FileSystems.getDefault().getPathMatcher("glob:**.trigger");
  /**
   * Passed as the search key to fuzzyFindResourceFiles to select the resource files that came from
   * source on disk; clearOldCache and getApexResourceFiles both use it.
   */
  public static final String SOURCE_BASED_TYPES_SCHEME = "file:///";

  /**
   * The index and server setup are fetched through get() at each use, not held, so they are
   * resolved when first needed rather than when the indexer is built.
   */
  private final Provider<ServerSetup> serverSetupProvider;
  private final Provider<ApexIndex> apexIndexProvider;
  private final ApexDocumentService documentService;
  private final ApexCompilerService compilerService;
  private final CachingSymbolProvider symbolProvider;
  private final ConverterFactory converterFactory;
  private final SfdxProjects sfdxProjectUtil;
  /**
   * Holds the latest LSP document version seen for each URI string; handleDidChange reads and
   * updates it to drop changes older than one already indexed.
   */
  private final Map<String, Integer> currentDocVersion = Maps.newHashMap();

  /**
   * didChangeWatchedFiles fills this queue and runOneIteration drains it, so events wait here
   * until the next scheduled iteration.
   */
  private final Queue<FileEvent> fileEvents = Queues.newConcurrentLinkedQueue();

  private final Typings typings;
  private final ReferenceLocationProvider referenceLocationProvider;
  private final DependentCompilationTracker dependentCompilationTracker;

  private final TelemetryHandler telemetryHandler;

  /**
   * Each map is namespace to source URIs; loadWorkspaceSourceUris replaces them at each startup,
   * runOneIteration also edits apexUris in place, and all three feed the typings and the startup
   * metrics.
   */
  private Map<String, Set<URI>> apexUris = Maps.newHashMap();
  private Map<String, Set<URI>> customObjectUris = Maps.newHashMap();
  private Map<String, Set<URI>> standardObjectUris = Maps.newHashMap();

  // To avoid the repeated file watcher alerts, we only
  // want to listen when we aren't constructing the index.
  private boolean isInitializing = true;
  /**
   * Stays empty until startUp builds it; while empty no path counts as under a package directory
   * and startup indexes nothing.
   */
  private Optional<SfdxProject> sfdxProject;
  /**
   * Counted down in startUp's finally block; a later startup swaps in a fresh latch only after the
   * current one has reached zero.
   */
  private CountDownLatch startupLatch = new CountDownLatch(1);
  /**
   * Only the traversal catch in insertCodeUnit sets this to true, and nothing here clears it
   * again.
   */
  private boolean exceptionThrownInInsertCodeUnit = false;

  @Inject
  public ApexIndexer(Provider<ServerSetup> serverSetupProvider,
      Provider<ApexIndex> apexIndexProvider,
      ApexDocumentService documentService,
      ApexCompilerService compilerService,
      CachingSymbolProvider symbolProvider,
      ConverterFactory converterFactory,
      SfdxProjects sfdxProjectUtil,
      Typings typings,
      ReferenceLocationProvider referenceLocationProvider,
      DependentCompilationTracker dependentCompilationTracker,
      TelemetryHandler telemetryHandler) {

    this.serverSetupProvider = serverSetupProvider;
    this.apexIndexProvider = apexIndexProvider;
    this.documentService = documentService;
    this.compilerService = compilerService;
    this.symbolProvider = symbolProvider;
    this.converterFactory = converterFactory;
    this.sfdxProjectUtil = sfdxProjectUtil;
    this.typings = typings;
    this.referenceLocationProvider = referenceLocationProvider;
    this.dependentCompilationTracker = dependentCompilationTracker;
    this.telemetryHandler = telemetryHandler;
    sfdxProject = Optional.empty();
  }

  /**
   * Uses uri.getPath() to form a local path; the IOException is rethrown unchecked so it can leave
   * the stream lambdas in getApexIndexerOperationsForUris, which ends that scan.
   */
  private static FileTime getFileTime(URI uri) {
    try {
      return Files.getLastModifiedTime(Paths.get(uri.getPath()));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reruns the whole startup scan; Java monitors are reentrant, so runOneIteration can call this
   * while it already holds the lock.
   */
  private synchronized void reinitialize() {
    startUp();
  }

  /**
   * Deletes all source-based resource files outside the tools storage path and removes the type definition files.
   */
  @VisibleForTesting
  public synchronized void clearOldCache() {
    final ApexIndex apexIndex = apexIndexProvider.get();
    Nd nd = apexIndex.getNd();

    // The match is a substring test, so a resource file is kept when the tools storage path
    // appears anywhere in its filename.
    final String toolsStoragePath = apexIndex.getToolsStoragePath().toString();

    // Nodes are deleted only while the ND write lock is held, and the finally block releases it
    // even if a delete throws.
    nd.acquireWriteLock(new NullProgressMonitor());
    try {
      // Delete the existing resource files that are not under the tools storage path.
      apexIndex.fuzzyFindResourceFiles(SOURCE_BASED_TYPES_SCHEME).stream()
        .filter(apexResourceFile -> !apexResourceFile.getFilename().getString().contains(toolsStoragePath))
        .forEach(NdNode::delete);
    } finally {
      // Symbol invalidation sits in the finally block, so cached symbols are dropped even when a
      // deletion fails part way.
      nd.releaseWriteLock(0, true);

      // Invalidate all cached symbols.
      symbolProvider.invalidateAll();
    }
    // Remove all type definition files.
    typings.removeTypeDefinitionFiles();
  }

  /**
   * Build cache from source files: reads each file, compiles the source files and
   * adds the resulting code units to the startup cache and the index.
   */
  private void buildCacheInternal(List<ApexIndexerOperationForUri> classesToProcess) {

    // The algorithm is:
    //    1.  Read each source file from the filesystem into a SourceFile.
    //    2.  Compile the created SourceFiles into CodeUnits
    //    3.  Add the TypeInfo for each such CodeUnit to the index

    List<SourceFile> sourceFiles = Lists.newArrayList();
    for (ApexIndexerOperationForUri sourceOperation : classesToProcess) {
      // A file that cannot be read is logged and left out; the rest of the batch is still read.
      try {
        // The known name is the URI string; insertTypeInfo stores it as the resource file name,
        // and later lookups use uri.toString(), so the two must stay in the same form.
        final SourceFile sourceFile = SourceFile.builder()
            .setBody(new String(Files.readAllBytes(Paths.get(sourceOperation.sourceUri.getPath()))))
            .setNamespace(Namespaces.create(sourceOperation.namespace))
            .setKnownName(sourceOperation.sourceUri.toString())
            .setFileBased(sourceOperation.isTrustedSource)
            .setTrusted(sourceOperation.isTrustedSource)
            .build();
        // Only files that were read join the batch, so an unreadable file gets no resource file;
        // for an UPDATE its old entry has already been deleted by then.
        sourceFiles.add(sourceFile);

        if (sourceOperation.isTrustedSource) {
          // If we created a sobject or built-in apex class sourceFile (which is done by reading a .cls file),
          // we need to update the faux class cache
          documentService.addFauxClass(sourceOperation.sourceUri);
        }
      } catch (IOException ioe) {
        logger.error("Unable to analyze user-defined types from filesystem", ioe);
      }
    }

    // The whole batch is compiled in one call and each resulting unit is then cached and indexed
    // in turn.
    List<CodeUnit> codeUnits = compilerService.compile(sourceFiles);
    for (CodeUnit codeUnit : codeUnits) {
      // The unit goes into the compiler's startup cache before indexing; buildCache clears that
      // cache once every group has been processed.
      cacheCodeUnit(codeUnit);
      insertCodeUnit(codeUnit);
    }
  }

  /**
   * Builds the Apex DB, given a set of source operations to perform.
   *
   * @param sourceOperations source operations to be consumed and indexed into the Apex DB.
   *
   */
  private synchronized void buildCache(Map<ApexIndexerOperationEnum, List<ApexIndexerOperationForUri>> sourceOperations) {
    logger.info("ApexIndexer: Applying found changes");

    // The map comes from groupingBy, so the order of the groups is not fixed by the earlier sort;
    // the switch acts on DELETE, UPDATE and CREATE, and any other key does nothing.
    for(Map.Entry<ApexIndexerOperationEnum, List<ApexIndexerOperationForUri>> entry : sourceOperations.entrySet()) {
      ApexIndexerOperationEnum operation = entry.getKey();
      List<ApexIndexerOperationForUri> operations = entry.getValue();
      switch(operation) {
        case DELETE:
          logger.info("ApexIndexer: Deleting {} orphaned Apex artifacts from Apex DB", operations.size());
          for (ApexIndexerOperationForUri operationForUri : operations) {
            // For DELETE work there is no source URI, so the stored resource file name is the key
            // for removal.
            logger.debug("ApexIndexer: Deleting {} from Apex DB", operationForUri.apexResourceFilePath);
            deleteTypeInfo(operationForUri.apexResourceFilePath);
          }
          break;
        case UPDATE:
          logger.info("ApexIndexer: Updating {} Apex artifacts in Apex DB", operations.size());
          for (ApexIndexerOperationForUri operationForUri : operations) {
            // Every old entry is removed by its stored path before the batch is recompiled, so
            // stale nested types and references do not remain beside the new ones; deleteTypeInfo
            // also drops the cached symbols of those types and their subtypes.
            deleteTypeInfo(operationForUri.apexResourceFilePath);
          }
          buildCacheInternal(operations);
          break;
        case CREATE:
          logger.info("ApexIndexer: Creating {} Apex artifacts in Apex DB", operations.size());
          buildCacheInternal(operations);
          break;
      }
    }

    // Typings are regenerated once, after all groups, and the startup compile cache is cleared
    // last, so that cache lasts across the whole batch.
    generateTypings();
    compilerService.clearIndexerStartupCache();
  }

  private void generateTypings() {
    // Precondition - the index is complete.
    typings.removeTypeDefinitionFiles();
    // The old definition files are removed first, then each of the three namespace maps produces
    // its own definitions from the latest scan.
    typings.generateTypeDefinitions(apexUris);
    typings.generateTypeDefinitions(customObjectUris);
    typings.generateTypeDefinitions(standardObjectUris);
  }

  /**
   * Sums the set sizes over all namespaces; for {"": {a, b}, "ns": {c}} the count is 3, and a URI
   * listed under two namespaces counts twice.
   */
  synchronized long getUriCount(Map<String, Set<URI>> uriMap) {
    return uriMap.values().stream().mapToLong(Collection::size).sum();
  }

  public synchronized void cacheCodeUnit(CodeUnit codeUnit) {
    // Only fills the compiler's startup cache; buildCache clears it when its run finishes.
    compilerService.cacheCodeUnitForIndexerStartup(codeUnit);
  }

  /**
   * This method is responsible for putting a CodeUnit into the index file.
   */
  @VisibleForTesting
  public synchronized void insertCodeUnit(CodeUnit codeUnit) {
    // The top-level type is inserted before the traversal, and its resource file is the one every
    // reference found below is attached to.
    final ApexIndex apexIndex = apexIndexProvider.get();
    final Nd nd = apexIndex.getNd();

    TypeInfo type = codeUnit.getType();

    // The resource file returned here anchors the references even when the file also holds nested
    // types, which get resource files of their own.
    ApexResourceFile resourceFile = insertTypeInfo(codeUnit, nd, type);
    List<ReferenceInfo> referenceInfos = new ArrayList<>();
    try {
      codeUnit.getNode()
        .traverse(new AstVisitor<NoopScope>() {

          @Override
          protected boolean defaultVisit() {
            // By default, visit children
            return true;
          }


          // Returning true lets the traversal enter the class body, so member visits happen and
          // visitEnd runs after them.
          @Override
          public boolean visit(UserClass node, NoopScope scope) {
            return true;
          }

          @Override
          public void visitEnd(UserClass node, NoopScope scope) {
            // Nested types are inserted at visitEnd, after their children, so an inner class
            // deeper in the file is inserted before the class that encloses it.
            super.visitEnd(node, scope);
            // The top level type is already inserted; only nested types are added here.
            if (!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
              insertTypeInfo(codeUnit, nd, node.getDefiningType());
            }
            // Records the class's own type at its location and each supertype reference in its
            // parent table, through the visitor defined at the end of this class.
            ParentTableUtil.walkUserClassParentTable(node, new AddReferenceParentTableVisitor(referenceInfos));
          }

          @Override
          public boolean visit(UserEnum node, NoopScope scope) {
            return true;
          }

          @Override
          public void visitEnd(UserEnum node, NoopScope scope) {
            super.visitEnd(node, scope);
            if (!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
              insertTypeInfo(codeUnit, nd, node.getDefiningType());
            }
            if (node.getDefiningType() != null) {
              // The enum reference spans the whole enum node, and each constant is then recorded
              // at its own location.
              referenceInfos.add(new ReferenceInfo(node.getDefiningType(), node.getLoc()));
            }
            // we also reference the enum fields themselves
            for (FieldInfo enumField : node.getDefiningType().fields().all()) {
              referenceInfos.add(new ReferenceInfo(enumField, enumField.getLoc()));
            }

          }

          @Override
          public boolean visit(UserInterface node, NoopScope scope) {
            return true;
          }

          @Override
          public void visitEnd(UserInterface node, NoopScope scope) {
            super.visitEnd(node, scope);
            if (!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
              insertTypeInfo(codeUnit, nd, node.getDefiningType());
            }
            ParentTableUtil.walkInterfaceParentTable(node, new AddReferenceParentTableVisitor(referenceInfos));
          }

          @Override
          public void visitEnd(UserTrigger node, NoopScope scope) {
            // No visit override exists for triggers, so defaultVisit lets the traversal descend
            // and this runs afterward.
            super.visitEnd(node, scope);
            if (!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
              insertTypeInfo(codeUnit, nd, node.getDefiningType());
            }
            if (node.getDefiningType() != null) {
              referenceInfos.add(new ReferenceInfo(node.getDefiningType(), node.getLoc()));
            }
            if (node.getTargetType() != null) {
              List<Identifier> names = node.getTargetName();
              // Only the last identifier of the target name is located; for a target written as
              // ns.Account the reference points at Account.
              referenceInfos.add(new ReferenceInfo(node.getTargetType(), Iterables.getLast(names).getLoc()));
            }
          }

          @Override
          public void visitEnd(CastExpression castExpression, NoopScope scope) {
            super.visitEnd(castExpression, scope);
            // A cast whose type did not resolve gives no usage site.
            if (castExpression.getCastType() != null) {
              TypeUsageSiteUtil.processTypeUsageSite(castExpression.getTypeRef(),
                  castExpression.getCastType(), new AddReferenceTypeUsage(referenceInfos));
            }
          }

          @Override
          public void visitEnd(InstanceOfExpression instanceExpression, NoopScope scope) {
            super.visitEnd(instanceExpression, scope);
            // The type named after instanceof is recorded as a usage of the resolved instanceof
            // type.
            TypeUsageSiteUtil.processTypeUsageSite(instanceExpression.getTypeRef(),
                instanceExpression.getInstanceOfType(), new AddReferenceTypeUsage(referenceInfos));
          }

          @Override
          public void visitEnd(ReferenceExpression node, NoopScope scope) {
            super.visitEnd(node, scope);
            // The trailing names match the resolved variables and the leading ones are type
            // qualifiers; for names [Outer, Inner, count] with one variable, [Outer, Inner] become
            // type usages and count is paired with the variable.
            List<Identifier> names = node.getNames();
            List<Variable> variables = node.getVariables();
            List<Identifier> nonVariableNames = names.subList(0, names.size() - variables.size());

            // include both variables and fields (through properties)
            List<Identifier> variableNames =
              names.subList(nonVariableNames.size(), names.size());

            // A reference made only of variables has no leading names and so yields no type usage.
            if (!nonVariableNames.isEmpty()) {
              TypeUsageSiteUtil.processTypeUsageSite(nonVariableNames, node.getType(),
                new AddReferenceTypeUsage(referenceInfos));
            }
            // Each name is paired with the variable at its position, as in ReferenceLocationsVisitor.
            for (int i = 0; i < variableNames.size(); i++) {
              Identifier name = variableNames.get(i);
              Variable variable = variables.get(i);
              // Names are matched case-insensitively, as Apex identifiers are.
              if (name.getValue().equalsIgnoreCase(variable.getName())) {
                referenceInfos.add(new ReferenceInfo(variable, name.getLoc()));
              }
            }
          }

          @Override
          public void visitEnd(MethodCallExpression method, NoopScope scope) {
            super.visitEnd(method, scope);
            // The reference spans the whole call expression, and a call with no resolved method
            // records nothing.
            if (method.getMethod().isPresent()) {
              Optional<MethodInfo> methodInfo = method.getMethod();
              referenceInfos.add(new ReferenceInfo(methodInfo.get(), method.getLoc()));
            }
          }

          @Override
          public void visitEnd(NewListInitExpression listInit, NoopScope scope) {
            // The TypeRef written after new is matched against the resolved collection type; the
            // five handlers below do the same for the other list, set and map forms.
            super.visitEnd(listInit, scope);
            TypeUsageSiteUtil
                .processTypeUsageSite(listInit.getTypeRef(), listInit.getTypeInfo(),
                    new AddReferenceTypeUsage(referenceInfos));
          }

          @Override
          public void visitEnd(NewMapInitExpression mapInit, NoopScope scope) {
            super.visitEnd(mapInit, scope);
            TypeUsageSiteUtil
                .processTypeUsageSite(mapInit.getTypeRef(), mapInit.getTypeInfo(),
                    new AddReferenceTypeUsage(referenceInfos));
          }

          @Override
          public void visitEnd(NewSetInitExpression setInit, NoopScope scope) {
            super.visitEnd(setInit, scope);
            TypeUsageSiteUtil
                .processTypeUsageSite(setInit.getTypeRef(), setInit.getTypeInfo(),
                    new AddReferenceTypeUsage(referenceInfos));
          }

          @Override
          public void visitEnd(NewListLiteralExpression listInit, NoopScope scope) {
            super.visitEnd(listInit, scope);
            TypeUsageSiteUtil
                .processTypeUsageSite(listInit.getTypeRef(), listInit.getTypeInfo(),
                    new AddReferenceTypeUsage(referenceInfos));
          }

          @Override
          public void visitEnd(NewSetLiteralExpression setInit, NoopScope scope) {
            super.visitEnd(setInit, scope);
            TypeUsageSiteUtil
                .processTypeUsageSite(setInit.getTypeRef(), setInit.getTypeInfo(),
                    new AddReferenceTypeUsage(referenceInfos));
          }

          @Override
          public void visitEnd(NewMapLiteralExpression mapInit, NoopScope scope) {
            super.visitEnd(mapInit, scope);
            TypeUsageSiteUtil
                .processTypeUsageSite(mapInit.getTypeRef(), mapInit.getTypeInfo(),
                    new AddReferenceTypeUsage(referenceInfos));
          }

          @Override
          public void visitEnd(NewObjectExpression newObject, NoopScope scope) {
            super.visitEnd(newObject, scope);
            // The names before the last one are uses of the enclosing types, as in a declaration.
            if (newObject.getType() != null) {
              List<Identifier> typeNames = newObject.getTypeRef().getNames();
              // For new Outer.Inner() the names are [Outer, Inner]; [Outer] is recorded against
              // the enclosing type and Inner goes to the constructor below.
              TypeUsageSiteUtil.processTypeUsageSite(typeNames.subList(0, typeNames.size() - 1),
                  newObject.getType().getEnclosingType(), new AddReferenceTypeUsage(referenceInfos));
            }
            // Without a resolved constructor the class name being instantiated gets no reference
            // here.
            if (newObject.getConstructor().isPresent()) {
              List<Identifier> newObjectNames = newObject.getTypeRef().getNames();
              Optional<MethodInfo> constructorInfo = newObject.getConstructor();
              // The location we're looking up is only the class being instantiated
              referenceInfos
                  .add(new ReferenceInfo(constructorInfo.get(), Iterables.getLast(newObjectNames).getLoc()));
            }
          }

          @Override
          public void visitEnd(VariableExpression node, NoopScope scope) {
            super.visitEnd(node, scope);
            Variable v = node.getVariable();
            // Only fields and properties are recorded here; local variables and parameters used as
            // plain expressions are skipped.
            if (v != null && (v.getMemberType() == Member.Type.FIELD  || v.getMemberType() == Member.Type.PROPERTY)) {
              referenceInfos.add(new ReferenceInfo(node.getVariable(), node.getLoc()));
            }
          }

          @Override
          public void visitEnd(FieldDeclaration field, NoopScope scope) {
            super.visitEnd(field, scope);
            // The type name written in a field declaration is recorded against the type it
            // resolved to.
            TypeUsageSiteUtil.processTypeUsageSite(field.getTypeNameUsed(), field.getTypeInfoUsed(),
              new AddReferenceTypeUsage(referenceInfos));
          }

          @Override
          public void visitEnd(VariableDeclaration variable, NoopScope scope) {
            super.visitEnd(variable, scope);
            // The same applies to local variable declarations, using the type name as written.
            TypeUsageSiteUtil.processTypeUsageSite(variable.getTypeNameUsed(),
                variable.getTypeInfoUsed(), new AddReferenceTypeUsage(referenceInfos));
          }

          @Override
          public void visitEnd(CatchBlockStatement catchStatement, NoopScope scope) {
            super.visitEnd(catchStatement, scope);
            // The exception type in a catch clause is taken from the type of the caught variable.
            TypeUsageSiteUtil.processTypeUsageSite(catchStatement.getTypeRef(),
              catchStatement.getVariable().getType(), new AddReferenceTypeUsage(referenceInfos));
          }

          @Override
          public void visitEnd(Property property, NoopScope scope) {
            super.visitEnd(property, scope);
            // A property is recorded at its whole declaration when it has a backing field.
            if (property.getFieldInfo() != null) {
              referenceInfos.add(new ReferenceInfo(property.getFieldInfo(), property.getLoc()));
            }
          }

          @Override
          public void visitEnd(Method method, NoopScope scope) {
            super.visitEnd(method, scope);
            if (method.getMethodInfo() == null || !method.getMethodInfo().getGenerated().isUserDefined()) {
              // skip non user-defined methods
              return;
            }
            if (method.getMethodInfo() != null) {
              referenceInfos.add(new ReferenceInfo(method.getMethodInfo(), method.getLoc()));
            }
            // Past the guard above the method info is non-null and user-defined, so its parameters
            // and return type can be read.
            MethodInfo methodInfo = method.getMethodInfo();
            // add parameters
            for (Parameter param : methodInfo.getParameters()) {
              // Each parameter's written type becomes its own usage site.
              TypeUsageSiteUtil.processTypeUsageSite(param.getTypeRef(), param.getType(),
                new AddReferenceTypeUsage(referenceInfos));
            }
            // add return type
            TypeRef returnTypeRef = method.getReturnTypeRef();
            // A return TypeRef with no names gives no usage site.
            if (!returnTypeRef.getNames().isEmpty()) {
              TypeUsageSiteUtil.processTypeUsageSite(returnTypeRef,
                methodInfo.getReturnType(), new AddReferenceTypeUsage(referenceInfos));
            }
          }

          @Override
          public void visitEnd(SuperMethodCallExpression method, NoopScope scope) {
            super.visitEnd(method, scope);
            // super and this calls below are recorded the same way as ordinary method calls,
            // spanning the whole call.
            if (method.getMethod().isPresent()) {
              Optional<MethodInfo> methodInfo = method.getMethod();
              referenceInfos.add(new ReferenceInfo(methodInfo.get(), method.getLoc()));
            }
          }

          @Override
          public void visitEnd(ThisMethodCallExpression method, NoopScope scope) {
            super.visitEnd(method, scope);
            if (method.getMethod().isPresent()) {
              Optional<MethodInfo> methodInfo = method.getMethod();
              referenceInfos.add(new ReferenceInfo(methodInfo.get(), method.getLoc()));
            }
          }

          /**
           * add field ref information for when statements
           */
          @Override
          public void visitEnd(WhenCases.IdentifierCase node, NoopScope scope) {
            super.visitEnd(node, scope);
            if (node.getFieldInfo() != null) {
             referenceInfos.add(new ReferenceInfo(node.getFieldInfo(), node.getLoc()));
            }
          }

          /**
           * add type information for type when statements
           */
          @Override
          public void visitEnd(TypeWhenBlock node, NoopScope scope) {
            super.visitEnd(node, scope);
            TypeUsageSiteUtil.processTypeUsageSite(node.getTypeRef(), node.getType(),
              new AddReferenceTypeUsage(referenceInfos));
          }

        }, NoopScope.get());
    } catch (Exception exc) {
      logger.error("exception thrown in traversing codeunit for references", exc);
      exceptionThrownInInsertCodeUnit = true;
    }
    // All references collected from the file are stored against the top-level resource file, in a
    // single call.
    referenceLocationProvider.createNdReferences(resourceFile, referenceInfos, nd);
  }

  private boolean isSObject(CodeUnit codeUnit) {
    // The known name is the URI string set when the source file was built, and the SObject check
    // is made on that string.
    String unitPathString = codeUnit.getSourceFile().getKnownName();
    return sfdxProjectUtil.isSObject(unitPathString);
  }

  /**
   * @param codeUnit The codeUnit that the type came from
   * @param nd       The index nd
   * @param type     The type to be represented in the index - could be
   *                 type or an inner type
   * @return the ApexResourceFile that supports this type.
   */
  private ApexResourceFile insertTypeInfo(CodeUnit codeUnit, Nd nd, TypeInfo type) {
    // Each call creates a new resource file node, so one source file yields one node for its
    // top-level type and one per nested type, all with the same filename.
    nd.acquireWriteLock(new NullProgressMonitor());
    try {
      ApexResourceFile resourceFile = new ApexResourceFile(nd);
      resourceFile.setFilename(codeUnit.getSourceFile().getKnownName());
      // The scan time and size are compared at the next startup: a file of 1200 bytes modified at
      // time 1000 and scanned at 2000 stays NO_CHANGE, while an edit to 1210 bytes makes it
      // UPDATE.
      resourceFile.setTimeLastScanned(System.currentTimeMillis());
      resourceFile.setFileSize(codeUnit.getSourceFile().getBody().getBytes().length);
      // The error flag is what getFilesWithErrorsFromDB reports, and it feeds the ErrorFiles
      // startup metric.
      resourceFile.setError(!codeUnit.getErrors().isEmpty());
      // Set the fileBased flag here, as it can be used down the stack.
      resourceFile.setFileBased(codeUnit.getSourceFile().isFileBased());

      // Add the parsed type info to the index.
      TypeInfoConverter converter = converterFactory.createTypeInfoConverter(resourceFile);
      // The converter writes the type into the ND under the new resource file, while this method
      // still holds the write lock.
      converter.addType(type, isSObject(codeUnit));
      return resourceFile;
    } finally {
      nd.releaseWriteLock();
    }
  }

  private synchronized Optional<SfdxProject> constructSfdxProject() {
    return sfdxProjectUtil.constructSfdxProject();
  }

  private void addApexUri(String namespace, URI docUri) {
    // Adds to the namespace's existing set, or starts a new one; adding ns/A.cls when "ns" holds
    // {B} gives {A, B}.
    Set<URI> uris = apexUris.get(namespace);
    if (uris != null) {
      uris.add(docUri);
    } else {
      apexUris.put(namespace, Sets.newHashSet(docUri));
    }
  }

  /**
   * @return true iff file contains the virtual faux class for a CustomObject or StandardObject.
   */
  private synchronized boolean isSObjectFauxClass(Path file) {
    // Path.startsWith compares whole name elements, so a sibling folder whose name only shares a
    // prefix does not match.
    return file.startsWith(sfdxProjectUtil.getStandardObjectsDir()) ||
        file.startsWith(sfdxProjectUtil.getCustomObjectsDir());
  }

  private synchronized boolean isUnderPackageDirectory(Path file) {
    // Without a parsed SFDX project no path lies under a package directory.
    return sfdxProject.isPresent() && sfdxProject.get().isUnderPackageDirectory(file);
  }

  private synchronized boolean isValidClass(Path file) {
    // A path is indexed when it lies in a package directory or in one of the two SObject folders.
    return isUnderPackageDirectory(file) || isSObjectFauxClass(file);
  }

  @Override
  public synchronized void didChangeConfiguration(DidChangeConfigurationParams didChangeConfigurationParams) {
  }

  @Override
  public synchronized void didChangeWatchedFiles(DidChangeWatchedFilesParams didChangeWatchedFilesParams) {
    // Events are standardized and queued but not processed until the next runOneIteration; the
    // logged size includes events still waiting from earlier calls.
    fileEvents.addAll(VSCode.standardizeFileEvents(didChangeWatchedFilesParams.getChanges()));
    logger.debug("didChangeWatchedFiles " + fileEvents.size());
  }

  @VisibleForTesting
  synchronized void runOne() {
    // Clears the initializing flag for one forced iteration and restores the prior value
    // afterward, even if the iteration throws.
    boolean priorIsInitializing = isInitializing;
    try {
      isInitializing = false;
      runOneIteration();
    } finally {
      isInitializing = priorIsInitializing;
    }
  }

  @Override
  protected synchronized void runOneIteration() {
    // Poll the FileEvents queue, processing whatever is at the front.

    boolean processingChangesToSObjects = false;
    // The queue is left untouched here, so events queued during startup are drained on the first
    // run after it finishes.
    if (isInitializing) {
      // If we are still initializing, we can safely ignore these changes
      // because startup reads all of the source files from the filesystem.
      return;
    }

    // The match is exact Path equality against the project file under the root path.
    Path sfdxProjectFilePath = Paths.get(serverSetupProvider.get().getRootPath(), Configuration.SFDX_PROJECT_FILE);
    while (!fileEvents.isEmpty()) {
      // The loop drains the whole queue, including events added during this iteration before the
      // queue empties.
      FileEvent change = fileEvents.remove();
      String uri = change.getUri();
      Path path = Paths.get(URI.create(uri));
      // Any event type on an SObject faux class only sets the flag; those files are reindexed by
      // one full restart after the loop.
      if (isSObjectFauxClass(path)) {
        // We look for a change to any of the customobject/standardobject files and restart the indexer if there is
        // a change
        if (!processingChangesToSObjects) {
          // don't spam the logs, we only need to print this statement once
          processingChangesToSObjects = true;
          logger.info("Processing changes to SObjects " + change.getType());
        }
        continue;
      }

      // Paths that are neither .cls files nor the project file fall through and are dropped.
      if (CLS_MATCHER.matches(path)) {
        switch (change.getType()) {
          case Created: {
            if (isValidClass(path)) {
              URI docUri = URI.create(uri);
              // The namespace is looked up and the URI recorded for typings before the class is
              // compiled and inserted through the document service.
              String namespace = documentService.retrieveNamespace(docUri);

              addApexUri(namespace, docUri);

              insertTypeInfo(uri);
            }
            break;
          }
          case Changed: {
            if (isValidClass(path)) {
              // A change replaces the file's entries by deleting them and then reinserting from a
              // fresh compile.
              updateTypeInfo(uri);
            }
            break;
          }
          case Deleted:
            if (isValidClass(path)) {
              URI docUri = URI.create(uri);
              String namespace = documentService.retrieveNamespace(docUri);

              // The URI leaves its namespace set, but the set itself stays in the map even when it
              // becomes empty.
              Set<URI> uris = apexUris.get(namespace);
              if (uris != null) {
                uris.remove(docUri);
              }
              deleteTypeInfo(uri);
            }
            break;
        }
      } else if (Objects.equals(path, sfdxProjectFilePath)) {
        // Changing the project file restarts the whole index; any events still queued after it are
        // processed afterward in this same loop.
        reinitialize();
      }
    }
    // Many SObject events lead to only one restart, made after the queue is drained.
    if (processingChangesToSObjects) {
      // Reinitialize once for all of the SObject changes
      reinitialize();
    }
  }

  @Override
  public synchronized void startUp() {
    logger.info("ApexIndexer: Start indexer.");

    final Stopwatch stopwatch = Stopwatch.createStarted();
    TelemetryData telemetryData = new TelemetryData("ApexIndexer-Startup");

    // The project is rebuilt first because the URI scan and the package-directory checks both
    // depend on it.
    sfdxProject = constructSfdxProject();

    logger.info("ApexIndexer: Scanning user-defined types.");

    // The change list is built before the try block below, so an exception raised while scanning
    // leaves startUp before the finally block.
    Map<ApexIndexerOperationEnum, List<ApexIndexerOperationForUri>> sourceOperations = getApexIndexerOperationsForUris();

    isInitializing = true;
    // The first startup keeps the original latch; a restart after it was released gets a fresh
    // one, so getStartupLatch callers after this point wait for the new run.
    if (startupLatch.getCount() == 0) {
      startupLatch = new CountDownLatch(1);
    }


    // We cannot run the indexer and parse files if there isn't even an SFDX project.
    try {
      // Without a project nothing is built, though the object URIs were scanned and the finally
      // block still runs.
      sfdxProject.ifPresent((workspace) -> {
        // No updates required. We can return early.
        if (sourceOperations.isEmpty()) {
          logger.info("ApexIndexer: No indexing changes found");
        } else {
          // Build a cache with the source operations.
          buildCache(sourceOperations);
        }
      });
    } catch (Exception e) {
      // A failed build is added to telemetry and logged, and startup still completes normally.
      telemetryData.add(e);
      logger.info("ApexIndexer: Error during startup", e);
    } finally {
      // These steps run on success and failure alike: polling resumes, waiters are released, the
      // compiler cache is cleared and the client is told that indexing is done.
      isInitializing = false;
      startupLatch.countDown();
      compilerService.clearCache();

      // We signal the client that we are done indexing, even in the cases we indexed nothing or encountered an error.
      if (serverSetupProvider.get().getLanguageClient() != null) {
        serverSetupProvider.get().getLanguageClient().doneIndexing();
      }
    }

    stopwatch.stop();

    logIndexerStartupMetrics(stopwatch, telemetryData);
  }


  @Override
  protected AbstractScheduledService.Scheduler scheduler() {
    // Guava runs startUp first; runOneIteration then runs 10 seconds later and every 5 seconds
    // after that.
    return AbstractScheduledService.Scheduler.newFixedRateSchedule(10, 5, TimeUnit.SECONDS);
  }

  /**
   * Logs to the telemetry service the metrics for the Indexer startup, namely:
   * <ul>
   * <li>Standard objects count</li>
   * <li>Custom objects count</li>
   * <li>ApexFiles count</li>
   * <li>ErrorFiles count</li>
   * <li>Used Memory</li>
   * <li>Total Memory allocated to the heap.</li>
   * <li>Time elapsed</li>
   * </ul>
   */
  private void logIndexerStartupMetrics(Stopwatch stopwatch, TelemetryData telemetryData) {
    long standardObjectsCount = getUriCount(standardObjectUris);
    long customObjectsCount = getUriCount(customObjectUris);
    long apexFilesCount = getUriCount(apexUris);
    // Stored filenames are URI strings, so each is parsed back to a path, and only files under a
    // package directory count as errors.
    long errorFilesCount = getFilesWithErrorsFromDB().stream().filter((filename) -> {
      return isUnderPackageDirectory(Paths.get(URI.create(filename)));
    }).count();

    Runtime rt = Runtime.getRuntime();
    long totalMemory = getMemoryMB(rt.totalMemory());
    // Used memory is the allocated heap minus its free part, both reported in whole megabytes.
    long usedMemory = getMemoryMB(rt.totalMemory() - rt.freeMemory());

    telemetryData.add("StandardObjects", standardObjectsCount);
    telemetryData.add("CustomObjects", customObjectsCount);
    telemetryData.add("ApexFiles", apexFilesCount);
    telemetryData.add("ErrorFiles", errorFilesCount);
    telemetryData.add("Used Memory (MB)", usedMemory);
    telemetryData.add("Total Memory (MB)", totalMemory);
    telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));

    telemetryHandler.send(telemetryData);

    logger.info("ApexIndexer: StandardObjects: {}", standardObjectsCount);
    logger.info("ApexIndexer: CustomObjects: {}", customObjectsCount);
    logger.info("ApexIndexer: ApexFiles: {}", apexFilesCount);
    logger.info("ApexIndexer: ErrorFiles: {}", errorFilesCount);
    logger.info("ApexIndexer: Total Memory (MB): {}", totalMemory);
    logger.info("ApexIndexer: Used Memory (MB): {}", usedMemory);
    logger.info("ApexIndexer: Scanning user-defined types took {} ms.", stopwatch.elapsed(TimeUnit.MILLISECONDS));
  }

  /**
   * Returns a map of apex index operations to be processed
   * containing the operation to be performed (aka 'CRUD' on the
   * Apex DB index) for each Apex artifact on the filesystem,
   * based on its modification timestamp and size.
   *
   * @return a map of apex index operations to be processed.
   */
  private Map<ApexIndexerOperationEnum, List<ApexIndexerOperationForUri>> getApexIndexerOperationsForUris() {
    logger.info("ApexIndexer: Scanning workspace source.");
    // Workspace URIs are flattened to strings so stored filenames, which are also URI strings, can
    // be tested for membership when finding orphans.
    final Map<String, Set<URI>> allUris = loadWorkspaceSourceUris();
    final Set<String> allUrisAsSet = allUris.values().parallelStream()
      .flatMap(Collection::parallelStream).map(URI::toString).collect(Collectors.toSet());

    logger.info("ApexIndexer: Loading existing resource files from apex.db.");
    // Resource files are listed under one read lock and then examined under a second one below.
    List<ApexResourceFile> apexResourceFiles = getApexResourceFiles();
    final ApexIndex apexIndex = apexIndexProvider.get();
    Map<ApexIndexerOperationEnum, List<ApexIndexerOperationForUri>> sourceOperations;
    logger.info("ApexIndexer: Building change list.");
    // The read lock covers every findResourceFile lookup and the orphan filter, and
    // try-with-resources releases it when the block ends.
    try (IReader ignored = apexIndex.getNd().acquireReadLock()) {
      sourceOperations =
        Stream.concat(allUris.entrySet().stream().flatMap(entry -> {
          final String namespace = entry.getKey();
          final Set<URI> uris = entry.getValue();

          return uris.stream().map(uri -> {
            // Each workspace file is checked on disk for its modified time and size before its
            // stored entry is looked up.
            FileTime lastModified = getFileTime(uri);
            long fileSize = getFileSize(uri);
            SourceGroupEnum sourceGroup = getSourceGroup(uri);
            Optional<ApexResourceFile> apexResourceFile =
              Optional.ofNullable(apexIndex.findResourceFile(uri.toString()));
            // No stored entry gives CREATE; otherwise NO_CHANGE needs a last scan time at or after
            // the modified time and an equal size, and anything else gives UPDATE.
            return new ApexIndexerOperationForUri(uri, namespace,
              apexResourceFile.orElse(null),
              apexResourceFile.map(arf -> arf.getTimeLastScanned() >= lastModified.toMillis() &&
                arf.getFileSize() == fileSize
                ? ApexIndexerOperationEnum.NO_CHANGE : ApexIndexerOperationEnum.UPDATE).orElse(ApexIndexerOperationEnum.CREATE),
              sourceGroup, SourceGroupEnum.isGroupTrusted(sourceGroup), apexResourceFile.map(arf -> arf.getFilename().toString()).orElse(null));
          });
        }), apexResourceFiles.stream().filter(arf -> {
          // Resource files are orphans when they are not part of StandardApexLibrary and no
          // longer in the workspace scan; both must hold before they are deleted.
          final String filename = arf.getFilename().toString();
          // DELETE entries carry no URI or namespace, use SourceGroupEnum.ANY and are untrusted;
          // only the stored filename identifies them.
          return !filename.contains(Configuration.STANDARD_APEX_LIBRARY) && !allUrisAsSet.contains(filename);
        }).map(arf -> new ApexIndexerOperationForUri(null, null, arf, ApexIndexerOperationEnum.DELETE, SourceGroupEnum.ANY, false, arf.getFilename().toString())))
          .filter(ApexIndexerOperationForUri::requiresChange)
          .sorted(Comparator.comparing(ApexIndexerOperationForUri::getOperation).thenComparing(ApexIndexerOperationForUri::getSourceGroup))
          .collect(Collectors.groupingBy(ApexIndexerOperationForUri::getOperation));
    }
    // Sorting by source group before grouping keeps that order within each operation's list, so
    // buildCacheInternal reads files in SourceGroupEnum declaration order.
    return sourceOperations;
  }

  private long getFileSize(URI uri) {
    try {
      // Like getFileTime, this turns the URI's path into a local path and rethrows any IOException
      // unchecked.
      return Files.size(Paths.get(uri.getPath()));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private SourceGroupEnum getSourceGroup(URI uri) {
    String uriPath = uri.toString();
    // The checks run in this order and the first match wins; a URI that matches none counts as
    // custom Apex.
    if (sfdxProjectUtil.isCustomSObject(uriPath)) {
      return SourceGroupEnum.CUSTOM_SOBJECT;
    } else if (sfdxProjectUtil.isStandardSObject(uriPath)) {
      return SourceGroupEnum.STANDARD_SOBJECT;
    } else if (sfdxProjectUtil.isStandardApex(uriPath)) {
      return SourceGroupEnum.STANDARD_APEX_OBJECT;
    }
    return SourceGroupEnum.CUSTOM_APEX_OBJECT;
  }

  /**
   * Convenience method.
   *
   * @return all apex resource files
   */
  private List<ApexResourceFile> getApexResourceFiles() {

    // The lock is released when this returns, so the nodes in the returned list are read later
    // under the caller's own lock.
    try (IReader ignored = apexIndexProvider.get().getNd().acquireReadLock()) {
      return apexIndexProvider.get().fuzzyFindResourceFiles(SOURCE_BASED_TYPES_SCHEME);
    }
  }

  private Map<String, Set<URI>> loadWorkspaceSourceUris() {
    // Collects the standard object, custom object and project Apex URIs, merging the sets per namespace.
    standardObjectUris = sfdxProjectUtil.getApexSourceFilesFromTools(sfdxProjectUtil.getStandardObjectsDir());
    customObjectUris = sfdxProjectUtil.getApexSourceFilesFromTools(sfdxProjectUtil.getCustomObjectsDir());
    // With no project, apexUris keeps whatever value it already had.
    sfdxProject.ifPresent(project -> apexUris = sfdxProjectUtil.getSfdxFiles(project));

    return Stream.of(standardObjectUris, customObjectUris, apexUris).parallel()
        .flatMap(map -> map.entrySet().stream())
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> {
          Set<URI> newSet = new HashSet<>();
          newSet.addAll(a);
          newSet.addAll(b);
          return newSet;
        }));
  }

  private Map<String, Set<URI>> getApexUrisFromProject() {
    // With no project this yields an empty map instead of querying the project utility.
    return sfdxProject.map(sfdxProjectUtil::getSfdxFiles).orElseGet(HashMap::new);
  }

  private long getMemoryMB(long memoryData) {
    // Integer division truncates, so 1,572,864 bytes report as 1 MB.
    return memoryData / (1024 * 1024);
  }

  @VisibleForTesting
  public CountDownLatch getStartupLatch() {
    // Returns the latch current at the time of the call; a reference taken before a restart does
    // not track the later run.
    return startupLatch;
  }

  /**
   * Adds a type with the given file Uri to the index.
   */
  @VisibleForTesting
  public synchronized void insertTypeInfo(String uri) {
    // The compiled unit is discarded; callers that need it use insertTypeInfoReturnCodeUnit.
    insertTypeInfoReturnCodeUnit(uri);
  }

  @VisibleForTesting
  synchronized CodeUnit insertTypeInfoReturnCodeUnit(String uri) {
    // Compile the document to keep the class metadata up to date
    final Optional<Document> optDoc = documentService.retrieve(URI.create(uri));
    // A one-element array lets the lambda pass the unit back out, since locals captured by a
    // lambda must be effectively final.
    final CodeUnit[] resultCodeUnit = new CodeUnit[]{null};
    optDoc.ifPresent(doc -> {
      CodeUnit codeUnit = compilerService.compile(doc);
      insertCodeUnit(codeUnit);
      resultCodeUnit[0] = codeUnit;
    });
    return resultCodeUnit[0];
  }

  @VisibleForTesting
  public synchronized void deleteTypeInfo(String uri) {
    final ApexIndex apexIndex = apexIndexProvider.get();
    final Nd nd = apexIndex.getNd();
    nd.acquireWriteLock(new NullProgressMonitor());
    try {
      // Each resource file found for the URI, whether top-level or nested, has its cached symbols
      // invalidated before its node is deleted, all under the write lock.
      apexIndex.fuzzyFindResourceFiles(uri).forEach((apexResourceFile) -> {
        //Clear cache entries.
        apexResourceFile.getTypes().forEach(type -> invalidateWithSubtypes(type.getTypeId(), new HashSet<>()));

        apexResourceFile.delete();
      });
    } finally {
      nd.releaseWriteLock(0, true);
    }
  }

  /**
   * Subtypes are dropped too: their cached symbols hold the members they inherit.
   */
  private void invalidateWithSubtypes(ApexTypeId typeId, Set<String> invalidated) {
    // Names are lowercased for both the visited set and the symbol cache key, so Foo and FOO count
    // as one type.
    final String name = typeId.getApexName().getString().toLowerCase();
    // A type met again, through inheritance that loops back, is not walked twice.
    if (invalidated.add(name)) {
      symbolProvider.invalidate(name);
      typeId.getChildren().forEach(subtype -> invalidateWithSubtypes(subtype, invalidated));
      typeId.getImplementors().forEach(subtype -> invalidateWithSubtypes(subtype, invalidated));
    }
  }

  @VisibleForTesting
  synchronized void updateTypeInfo(String uri) {
    // If the document service no longer has the document, the old entries are removed and none
    // take their place.
    deleteTypeInfo(uri);
    insertTypeInfo(uri);
  }

  @Override
  public synchronized void handleDidOpen(DidOpenTextDocumentParams params) {
  }

  /**
   * This listens to the changes to the documents that are currently opened and updates the
   * index for the changed document and its dependent compilations.
   */
  @Override
  public synchronized void handleDidChange(DidChangeTextDocumentParams params) {
    final Stopwatch stopwatch = Stopwatch.createStarted();
    final String docUri = params.getTextDocument().getUri();
    final TelemetryData telemetryData = new TelemetryData("ApexIndexer-handleDidChange");

    Integer documentVersion = params.getTextDocument().getVersion();

    try {
      /** Changes with a version lower than the latest version seen for this
       *  document are ignored.
       */
      if (documentVersion != null) {
        // With 5 already seen, version 4 is ignored while 5 or 6 goes through; a null version
        // skips the check.
        int latestVersion = currentDocVersion.getOrDefault(params.getTextDocument().getUri(), 0);
        if (documentVersion < latestVersion) {
          // Returning here also skips the telemetry send at the end of the method.
          return;
        }
        currentDocVersion.put(params.getTextDocument().getUri(), documentVersion);
      }

      // Only documents under a package directory or an SObject folder are reindexed.
      if (isValidClass(Paths.get(URI.create(docUri)))) {
        updateTypeInfo(docUri);

        // Update dependent compilations
        List<String> dependentCompilations = dependentCompilationTracker.removeForIndexing(docUri);
        dependentCompilations.forEach(this::updateTypeInfo);

        telemetryData.add("DependentCompilations", dependentCompilations.size());
      }
    } catch (Exception e) {
      // Errors are recorded in telemetry and not rethrown, and the telemetry is still sent below.
      telemetryData.add(e);
    }

    stopwatch.stop();
    telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
    telemetryHandler.send(telemetryData);
  }

  @Override
  public synchronized void handleDidClose(DidCloseTextDocumentParams params) {
  }

  @Override
  public synchronized void handleDidSave(DidSaveTextDocumentParams params) {
  }

  private List<String> getFilesWithErrorsFromDB() {
    final ApexIndex apexIndex = apexIndexProvider.get();
    final Nd nd = apexIndex.getNd();
    nd.acquireWriteLock(new NullProgressMonitor());
    try {
      // The query runs while the ND write lock is held and returns the filenames of resource files
      // marked with errors.
      return apexIndex.getFilesWithErrors();
    } finally {
      nd.releaseWriteLock();
    }
  }

  @VisibleForTesting
  public boolean hasExceptionInProcessingCodeUnits() {
    // Reports whether any insertCodeUnit traversal has failed since this indexer was built.
    return this.exceptionThrownInInsertCodeUnit;
  }

  /**
   * Turns a parent table walk into references in the list it was given: the compilation's own type
   * at its location, and each TypeRef as type usage sites.
   */
  private class AddReferenceParentTableVisitor implements ParentTableVisitor {
    private final List<ReferenceInfo> referenceInfos;

    AddReferenceParentTableVisitor(List<ReferenceInfo> referenceInfos) {
      this.referenceInfos = referenceInfos;
    }

    @Override
    public boolean visit(Compilation node) {
      if (node.getDefiningType() != null) {
        referenceInfos.add(new ReferenceInfo(node.getDefiningType(), node.getLoc()));
      }
      // Always returns true, and the walk goes on to the next entry.
      return true;
    }

    @Override
    public boolean visit(TypeRef typeRef, TypeInfo typeInfo) {
      TypeUsageSiteUtil.processTypeUsageSite(typeRef, typeInfo, new AddReferenceTypeUsage(referenceInfos));
      return true;
    }
  }

  /**
   * Turns each type usage site into a ReferenceInfo for its resolved type and location, ignoring
   * the name as written.
   */
  private class AddReferenceTypeUsage implements TypeUsageSiteProcessor {
    private final List<ReferenceInfo> referenceInfos;

    AddReferenceTypeUsage(List<ReferenceInfo> referenceInfos) {
      this.referenceInfos = referenceInfos;
    }
    @Override
    public void processSite(String refName, TypeInfo apexType, Location location) {
      referenceInfos.add(new ReferenceInfo(apexType, location));
    }
  }
}
