/*
 * Seeds the project index with the Apex built-in types and the standard library classes shipped in
 * the classpath, then starts the indexer. startUp runs the seeding steps only when the index
 * reports that its database is not yet set up. Built-in TypeInfos go into one resource file.
 * Standard library classes are copied out to a versioned folder under the tools storage path,
 * compiled, and written one resource file per code unit together with their inner classes. Index
 * writes happen under the Nd write lock. Folders and index files left by other versions are
 * deleted in the background.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.completions.Namespaces;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.symbols.ApexStandardTypeInfos;
import apex.jorje.lsp.impl.symbols.DatabaseSymbols;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.utils.TypeInfoCache;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.semantic.symbol.type.naming.TypeNameFactory;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Handles the reading in of default TypeInfos in the Apex Standard Library */
@Singleton
public class ApexPreludeManagedService extends AbstractIdleService {
    /**
     * Filename of the single resource file holding every type in BUILT_IN_TYPES; finding it in the
     * index means the built-ins were already converted.
     */
    public static final String APEX_BUILT_IN_TYPES_URI = "memory://apex-built-in-types";
    /**
     * Stands in for the tools storage path in known names written while PRECOMPILING_SYSTEM_DB is
     * true; scanApexStandardLibraryIfNecessary swaps it for the real path when it meets it in the
     * index.
     */
    public static final String SYSTEM_DB_PLACEHOLDER_PATH_PREFIX = "/__SFDX_ProjecT_PaTh_PlaceHolder__";

    /**
     * Each type here is both converted into the index and registered in TypeInfoCache, so the two
     * stay in step.
     */
    static final Set<TypeInfo> BUILT_IN_TYPES = Sets.newHashSet(
            TypeInfos.OBJECT,
            TypeInfos.BLOB,
            TypeInfos.CURRENCY,
            TypeInfos.ID,
            TypeInfos.VOID,
            TypeInfos.DECIMAL,
            TypeInfos.DOUBLE,
            TypeInfos.LONG,
            TypeInfos.INTEGER,
            TypeInfos.BOOLEAN,
            TypeInfos.STRING,
            TypeInfos.DATE_TIME,
            TypeInfos.DATE,
            TypeInfos.LIST,
            TypeInfos.SET,
            TypeInfos.MAP,
            TypeInfos.EXCEPTION,
            TypeInfos.SOBJECT,
            InternalTypeInfos.ENUM,
            ApexStandardTypeInfos.APEX_OBJECT,
            ApexStandardTypeInfos.APEX_EXCEPTION
    );

    private static final Logger logger = LoggerFactory.getLogger(ApexPreludeManagedService.class);

    /**
     * Mutable global flag read by SourceFilesCollector when it builds known names; when true the
     * placeholder prefix replaces the real storage path.
     */
    public static Boolean PRECOMPILING_SYSTEM_DB = false;
    private final ApexCompilerService compilerService;
    private final Provider<ApexIndex> apexIndexProvider;
    private final ConverterFactory converterFactory;
    private final ApexIndexer apexIndexer;
    private final TelemetryHandler telemetryHandler;
    private final ApexDocumentService documentService;


    @Inject
    public ApexPreludeManagedService(
            Provider<ApexIndex> apexIndexProvider,
            ApexCompilerService compilerService,
            ConverterFactory converterFactory,
            ApexIndexer apexIndexer,
            TelemetryHandler telemetryHandler,
            ApexDocumentService documentService
    ) {
        this.compilerService = compilerService;
        this.apexIndexProvider = apexIndexProvider;
        this.converterFactory = converterFactory;
        this.apexIndexer = apexIndexer;
        this.telemetryHandler = telemetryHandler;
        this.documentService = documentService;
    }

    /**
     * Time and any non-timeout failure are recorded in one telemetry event, which is sent on both
     * success and failure.
     */
    @Override
    public void startUp() {
        Stopwatch stopwatch = Stopwatch.createStarted();
        TelemetryData telemetryData = new TelemetryData("ApexPrelude-startup");

        logger.info("Scanning built-in and system Apex types.");
        try {
            ApexIndex apexIndex = apexIndexProvider.get();

            // When the database is already set up, seeding is skipped entirely and only cleanup
            // and indexer start run.
            if (!apexIndex.checkIfDbSetup()) {
                scanBuiltinTypeInfosIfNecessary();
                // Resolved through the class loader, so the library may sit in a jar or in a plain
                // directory; SourceFilesCollector handles both.
                URI standardLibUri = ApexPreludeManagedService.class
                        .getClassLoader()
                        .getResource(Configuration.STANDARD_APEX_LIBRARY)
                        .toURI();

                SourceFilesCollector sourceCollector = new SourceFilesCollector(standardLibUri, documentService, apexIndex.getToolsStoragePath());

                scanApexStandardLibraryIfNecessary(sourceCollector.collectSources());
            }
            // Returns at once; deletion runs on the common fork-join pool and is not awaited
            // before the indexer starts.
            removeOldArtifactsIfNecessary();
            logger.info("Starting ApexIndexer.");
            apexIndexer.startAsync();
            logger.info("Waiting for ApexIndexer to enter running state.");
            // Blocks startup for up to ten minutes; a timeout becomes the RuntimeException below
            // without being added to telemetry.
            apexIndexer.awaitRunning(10, TimeUnit.MINUTES);

        } catch (TimeoutException toe) {
            throw new RuntimeException("Apex Prelude Service timed out while waiting for ApexIndexer to start.", toe);
        } catch (Exception e) {
            // Any failure, including one from seeding, aborts startup so the service does not
            // reach the running state.
            telemetryData.add(e);
            logger.info("Error while scanning built-in and system Apex types.", e);
            throw new RuntimeException(e);
        } finally {
            stopwatch.stop();
            telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            telemetryHandler.send(telemetryData);
        }

        // Reached only on success, since both catch blocks rethrow.
        logger.info(
                "Scanning built-in and system Apex types took {} ms.",
                stopwatch.elapsed(TimeUnit.MILLISECONDS)
        );

    }

    @Override
    public void shutDown() throws Exception {
        logger.info("Prelude Service shutting down.");
    }

    @Override
    public String serviceName() {
        return "Apex Prelude Service";
    }

    /**
     * Checks for the built-in resource file under a read lock first; when it exists, only the
     * in-memory cache is filled and the index is left untouched.
     */
    @VisibleForTesting
    void scanBuiltinTypeInfosIfNecessary() {
        logger.info("Scanning built-in Apex types.");

        ApexIndex apexIndex = apexIndexProvider.get();
        Nd nd = apexIndex.getNd();
        try (IReader ignored = nd.acquireReadLock()) {
            if (apexIndex.getResourceFile(APEX_BUILT_IN_TYPES_URI) != null) {
                // already in index, only fill the cache
                BUILT_IN_TYPES.forEach(typeInfo -> TypeInfoCache.addBuiltInTypeInfo(typeInfo));
                return;
            }
        }

        // The read lock is released before this write lock is taken; the existence check is not
        // repeated under the write lock.
        nd.acquireWriteLock(new NullProgressMonitor());
        try {
            ApexResourceFile resourceFile = new ApexResourceFile(nd);
            resourceFile.setFilename(APEX_BUILT_IN_TYPES_URI);
            resourceFile.setTimeLastScanned(System.currentTimeMillis());
            resourceFile.setError(false);

            TypeInfoConverter converter = converterFactory.createTypeInfoConverter(resourceFile);
            // Each type is added through the same converter, so all of them belong to the single
            // resource file named APEX_BUILT_IN_TYPES_URI.
            for (TypeInfo typeInfo : BUILT_IN_TYPES) {
                converter.addType(typeInfo);
                TypeInfoCache.addBuiltInTypeInfo(typeInfo);
            }

        } finally {
            nd.releaseWriteLock(0, true);
        }
        logger.info("Finished Scanning built-in Apex types.");
    }

    /**
     * Walks at most two levels below the tools storage path and deletes what belongs to other
     * versions. Failures are logged per file and never reach startUp.
     */
    private void removeOldArtifactsIfNecessary() {
        CompletableFuture.runAsync(() -> {
            // Three matches: a three-digit folder whose name is not the current version, a
            // standard library folder whose parent is not the current version, and an index file
            // whose parent is not the current version. With version folder 081 current, 023 and
            // 023/apex.db would be matched.
            try (Stream<Path> found = Files.find(
                    apexIndexProvider.get().getToolsStoragePath(),
                    2,
                    (path, attr) -> {

                        // Match directory names like '023' or '081'
                        if (attr.isDirectory()
                                && path.getFileName().toString().matches("[0-9]{3}")
                                && !path.endsWith(Configuration.VERSION.toString())) {
                            return true;
                        } else if (attr.isDirectory()
                                && path.endsWith(Configuration.STANDARD_APEX_LIBRARY)
                                && !path.getParent().endsWith(Configuration.VERSION.toString())) {
                            return true;
                        } else {
                            // Match files like '023/apex.db' or '081/apex.db'
                        return attr.isRegularFile()
                                    && path.endsWith(ApexIndex.INDEX_FILENAME)
                                    && !path.getParent().endsWith(Configuration.VERSION.toString());
                        }
                    }
            )) {
                // Matched folders are emptied bottom-up with a tree walk, because Files.delete
                // fails on a non-empty folder.
                found.forEach(path -> {
                    if (Files.isDirectory(path)) {
                        try {
                            // postVisitDirectory runs after a folder's children are visited, so by
                            // then its files are gone and the folder itself can be removed.
                            Files.walkFileTree(
                                    path,
                                    new SimpleFileVisitor<Path>() {
                                        @Override
                                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                                            try {
                                                Files.delete(file);
                                            } catch (IOException e) {
                                                logger.error(
                                                        "Unable to delete old file in old directory.",
                                                        e
                                                );
                                            }
                                            return FileVisitResult.CONTINUE;
                                        }

                                        @Override
                                        public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                                            try {
                                                Files.delete(dir);
                                            } catch (IOException e) {
                                                logger.error("Unable to delete old directory.", e);
                                            }
                                            return FileVisitResult.CONTINUE;
                                        }
                                    }
                            );
                        } catch (IOException ignore) {
                        }
                    } else {
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
                            logger.error("Unable to delete old file.", e);
                        }
                    }
                });
            } catch (IOException e) {
                logger.error("Unable to remove old artifacts.", e);
            }
        });
    }

    private String getApexNameFromPath(String filePath) {
        Path path = Paths.get(filePath.replace("file://", ""));

        // Named as the compiler names it: System types carry no namespace prefix.
        return TypeNameFactory.createApexName(
                apex.jorje.semantic.compiler.Namespaces.create(path.getParent().getFileName().toString()),
                null,
                UnitType.CLASS,
                com.google.common.io.Files.getNameWithoutExtension(path.toString())
        );
    }

    /**
     * Converts only library classes that are missing from the index or indexed from outside the
     * current version folder, then writes each compiled unit under its own write lock.
     */
    @VisibleForTesting
    private void scanApexStandardLibraryIfNecessary(List<SourceFile> sourceFiles) {
        logger.info("Scanning Apex Standard Library.");
        ApexIndex apexIndex = apexIndexProvider.get();
        Nd nd = apexIndex.getNd();
        // The write lock covers the filter because it may rename resource files inside the index.
        nd.acquireWriteLock(new NullProgressMonitor());

        List<SourceFile> filteredSourceFiles;

        // Filter out SourceFiles we have already converted
        try {
            filteredSourceFiles = sourceFiles.stream()
                    .filter(sf -> {
                        // A type counts as already present only if it has a TypeId and that id has
                        // a type attached.
                        ApexTypeId apexTypeId = apexIndex.findExactTypeId(getApexNameFromPath(sf.getKnownName()));

                        if (apexTypeId != null && apexTypeId.getType() != null) {
                            ApexResourceFile typeFile = apexTypeId.getType().getFile();
                            String filename = typeFile.getFilename().toString();

                            // Rewrites a placeholder filename in place to the real storage path,
                            // so later lookups and the version check below see a real location.
                            if (filename.contains(SYSTEM_DB_PLACEHOLDER_PATH_PREFIX)) {
                                filename = filename.replace(
                                    SYSTEM_DB_PLACEHOLDER_PATH_PREFIX,
                                    apexIndex.getToolsStoragePath().toString()
                                );
                                typeFile.setFilename(filename);
                            }

                            // A type already stored under storagePath/VERSION is skipped; a type
                            // stored anywhere else is recompiled for the current version.
                            return !filename.contains(apexIndex.getToolsStoragePath().toString() + "/" + Configuration.VERSION);
                        } else {
                            // Open the file if we do not have it already in the index
                            documentService.store(
                                    URI.create(sf.getKnownName()),
                                    sf.getBody(),
                                    sf.getNamespace().getGlobal()
                            );
                            // Missing types are also stored in the document service, using the
                            // file's known name as its URI and its namespace's global name.
                            return true;
                        }
                    })
                    .collect(Collectors.toList());
        } finally {
            // Released before compiling, so the compiler runs without holding the index lock.
            nd.releaseWriteLock(0, true);
        }

        // The lock is taken per code unit, so other readers can run between units.
        for (CodeUnit codeUnit : compilerService.compile(filteredSourceFiles)) {
            nd.acquireWriteLock(new NullProgressMonitor());
            try {
                ApexResourceFile resourceFile = new ApexResourceFile(nd);
                resourceFile.setFilename(codeUnit.getSourceFile().getKnownName());
                resourceFile.setTimeLastScanned(System.currentTimeMillis());
                // A unit with compile errors is still written, marked with the error flag.
                resourceFile.setError(!codeUnit.getErrors().isEmpty());

                TypeInfoConverter converter = converterFactory.createTypeInfoConverter(resourceFile);
                // The visitor below adds nested classes to the same resource file as their
                // top-level class.
                converter.addType(codeUnit.getType());

                // make sure to insert any inner types
                codeUnit.getNode().traverse(new AstVisitor<NoopScope>() {
                    // Returning true makes the traversal descend into nested classes.
                    @Override
                    public boolean visit(UserClass node, NoopScope scope) {
                        return true;
                    }

                    // Top-level classes are skipped here because the unit's own type was already
                    // added above.
                    @Override
                    public void visitEnd(UserClass node, NoopScope scope) {
                        super.visitEnd(node, scope);
                        if (!TypeInfoUtil.isTopLevel(node.getDefiningType())) {
                            insertTypeInfo(nd, node.getDefiningType());
                        }
                    }

                    private void insertTypeInfo(Nd nd, TypeInfo type) {
                        TypeInfoConverter converter = converterFactory.createTypeInfoConverter(resourceFile);
                        converter.addType(type);
                    }
                }, NoopScope.get());
            } catch (Throwable t) {
                // Errors are logged and rethrown, which ends the loop and fails startUp; the
                // finally block still releases the lock.
                logger.error("Something went wrong", t);
                throw t;
            } finally {
                nd.releaseWriteLock(0, true);
            }

            // The patch runs after the write lock is released, once Database.cls itself has been
            // written to the index.
            if (codeUnit.getSourceFile().getKnownName().contains("Database.cls")) {
                logger.info("Patching standard library for System.Database.* methods");
                new DatabaseSymbols().patch(apexIndexProvider.get());
                logger.info("Done patching standard library for System.Database.* methods");
            }
        }
        logger.info("Done scanning Apex Standard Library.");
    }

    /**
     * Lists the standard library .cls files as SourceFiles and copies each one into a versioned
     * folder under the tools storage path.
     */
    @VisibleForTesting
    static final class SourceFilesCollector {
        final static int NAMESPACE_AND_CLASS_PARTS = 2;

        private final URI uri;
        private final ApexDocumentService documentService;
        private final Path toolsStoragePath;

        SourceFilesCollector(URI uri,
                             ApexDocumentService documentService,
                             Path toolsStoragePath) {
            this.uri = uri;
            this.documentService = documentService;
            this.toolsStoragePath = toolsStoragePath;
        }

        /**
         * An I/O error stops the walk; it is logged and the files gathered so far are still
         * returned.
         */
        List<SourceFile> collectSources() {
            logger.info("Collecting built-in standard types from jar");
            List<SourceFile> sourceFiles = Lists.newArrayList();

            try {
                loadAndVisitSources(new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                            throws IOException {
                        addApexClassFiles(file, sourceFiles);
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                logger.error("Unable to analyze built-in standard type from filesystem", e);
            }
            logger.info("Done collecting built-in standard types from jar");

            return sourceFiles;
        }

        /**
         * For a jar URI a zip file system is opened just for the walk and closed in the finally
         * block; any other URI is walked in place.
         */
        void loadAndVisitSources(SimpleFileVisitor<Path> visitor) throws IOException {
            FileSystem fs = null;
            Path path;

            if (uri.getScheme().startsWith("jar")) {
                fs = FileSystems.newFileSystem(uri, Maps.newHashMap());
                path = fs.getPath(Configuration.STANDARD_APEX_LIBRARY);
            } else {
                path = Paths.get(uri);
            }

            try {
                Files.walkFileTree(path, visitor);
            } finally {
                if (fs != null) {
                    fs.close();
                }
            }
        }

        /**
         * Only .cls files are taken, and the name of the folder holding each one becomes its
         * namespace.
         */
        void addApexClassFiles(Path file, List<SourceFile> sourceFiles) throws IOException {
            if (file.toString().endsWith(".cls")) {
                String namespace = file.getParent().getFileName().toString();
                addKosherNamespacedClass(file, sourceFiles, namespace);
            }
        }

        /**
         * Files whose namespace is neither listed in Namespaces.NAMESPACES nor empty are skipped
         * without a log entry.
         */
        void addKosherNamespacedClass(Path file, List<SourceFile> sourceFiles, String namespace)
                throws IOException {
            if (Namespaces.NAMESPACES.contains(namespace) || Strings.isNullOrEmpty(namespace)) {
                String fileName = file.toUri().toString();
                // Keeps the path from the library folder onward; when that folder name is absent,
                // indexOf gives -1 and the max keeps the whole URI string. For
                // jar:file:/a.jar!/LIB/System/String.cls with LIB as the library folder, this
                // yields LIB/System/String.cls.
                int index = Math.max(0, fileName.indexOf(Configuration.STANDARD_APEX_LIBRARY + "/"));
                // The copy goes to storagePath/VERSION/<relative path>, for example
                // storagePath/VERSION/LIB/System/String.cls.
                Path sfdxFileLocation = Paths.get(
                        toolsStoragePath.toString(),
                        Configuration.VERSION.toString(),
                        fileName.substring(index)
                );

                String uriPath;

                // Both branches name the same relative path; the first puts the placeholder prefix
                // where the real storage path would be.
                if (PRECOMPILING_SYSTEM_DB) {
                    uriPath = String.format("file://%s/%d/%s",
                        SYSTEM_DB_PLACEHOLDER_PATH_PREFIX,
                        Configuration.VERSION,
                        fileName.substring(index)
                    );
                } else {
                    uriPath = String.format("file://%s", sfdxFileLocation);
                }
                String source = new String(Files.readAllBytes(file));

                // An existing copy is left as is, so only missing files are written.
                if (!Files.exists(sfdxFileLocation)) {
                    Files.createDirectories(sfdxFileLocation.getParent());
                    Files.writeString(sfdxFileLocation, source);
                }

                // The known name set here is the value getApexNameFromPath parses later and the
                // value compared against the storage path during filtering.
                SourceFile sourceFile =
                        SourceFile.builder().setNamespace(apex.jorje.semantic.compiler.Namespaces.create(namespace))
                                .setBody(source)
                                .setKnownName(uriPath)
                                .setTrusted(true)
                                .setFileBased(true)
                                .build();
                sourceFiles.add(sourceFile);
            }
        }
    }
}
