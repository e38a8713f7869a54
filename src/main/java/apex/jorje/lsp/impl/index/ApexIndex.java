/*
 * Keeps an index of Apex resource files, types, methods, references and test methods in a JDT ND
 * database and answers lookups through the FieldSearchIndex instances registered in the static
 * block. The provider-based constructor opens the database file under the project's tools storage
 * folder, first copying a bundled system database there when the file is missing; the other
 * constructor wraps an Nd and record address that already exist. Most name lookups are
 * case-insensitive prefix searches, narrowed or ordered by a result-rank function.
 * checkIfSystemBuiltInTypesExist takes the Nd read lock itself, while the other lookups do not.
 */
package apex.jorje.lsp.impl.index;

import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.impl.completions.BuiltInTypes;
import apex.jorje.lsp.impl.index.node.ApexClassInterfaceJunction;
import apex.jorje.lsp.impl.index.node.ApexField;
import apex.jorje.lsp.impl.index.node.ApexMethod;
import apex.jorje.lsp.impl.index.node.ApexMethodParameter;
import apex.jorje.lsp.impl.index.node.ApexReference;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;
import apex.jorje.lsp.impl.index.node.ApexTreeNode;
import apex.jorje.lsp.impl.index.node.ApexType;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.index.node.SObjectField;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.compiler.Namespace;

import com.google.inject.Provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.NdNodeTypeRegistry;
import org.eclipse.jdt.internal.core.nd.db.ChunkCache;
import org.eclipse.jdt.internal.core.nd.db.Database;
import org.eclipse.jdt.internal.core.nd.field.FieldSearchIndex;
import org.eclipse.jdt.internal.core.nd.field.FieldSearchKey;
import org.eclipse.jdt.internal.core.nd.field.StructDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Master index of Apex stuff. Implemented using JDT ND.
 */
public class ApexIndex {
  public static final String INDEX_FILENAME = "apex.db";
  public static final String SYSTEM_DB_FILENAME = "apex-system.db";
  /**
   * A probe entry: if a resource file with this name is indexed, checkIfDbSetup treats the system
   * library as loaded.
   */
  public static final String APEX_SYSTEM_SAMPLE_JAR_PATH = "jar:///StandardApexLibrary/Database/SaveResult.cls";

  /**
   * Current, minimum and maximum are the same value, so only a database written at exactly this
   * version is within the supported range.
   */
  private static final int CURRENT_VERSION = Nd.version(42, 8);
  private static final int MAX_SUPPORTED_VERSION = Nd.version(42, 8);
  private static final int MIN_SUPPORTED_VERSION = Nd.version(42, 8);

  private static final Logger logger = LoggerFactory.getLogger(ApexIndex.class);
  /**
   * Guards reads and writes of globalNd in getGlobalNd.
   */
  private static final Object ndMutex = new Object();

  public static final FieldSearchIndex<ApexResourceFile> FILES;
  public static final FieldSearchIndex<ApexMethod> METHODS;
  public static final FieldSearchIndex<ApexTypeId> TYPES_BY_APEX_NAME;
  public static final FieldSearchIndex<ApexTypeId> TYPES_BY_BYTECODE_NAME;
  public static final FieldSearchIndex<ApexTypeId> NAMESPACES;
  public static final FieldSearchIndex<ApexReference> REFERENCES_BY_TARGET_SYMBOL;
  public static final FieldSearchIndex<ApexMethod> TEST_METHODS;
  /**
   * Record layout for the index root; every search index must be created on it before type.done()
   * is called.
   */
  private static final StructDef<ApexIndex> type;
  private static final BestResourceFile bestResourceFile = new BestResourceFile();
  /**
   * When set to false, getDBFile no longer copies the bundled system database, so a missing file
   * is left for Nd to create.
   */
  public static Boolean INITIALIZE_WITH_SYSTEM_DB = true;

  /**
   * Ranks shorter names higher as 500 divided by name length, truncated: "Map" (3) scores 166 and
   * "MapUtils" (8) scores 62, so the shorter type wins.
   */
  private final FieldSearchIndex.IResultRank shortestNameMatch = (nd, address)
      -> (long) (500.0f / ApexTypeId.APEX_NAME.get(nd, address).length());
  private final Nd nd;
  private final long address;

  private Provider<ServerSetup> rootPathProvider;
  private Nd globalNd;

  static {
    // The fields are fixed in creation order and done() seals the layout; the assert checks that
    // the record fits in 4096 bytes, but only when assertions are enabled.
    type = StructDef.create(ApexIndex.class);
    FILES = FieldSearchIndex.create(type, ApexResourceFile.FILENAME);
    METHODS = FieldSearchIndex.create(type, ApexMethod.METHOD_NAME);
    TYPES_BY_APEX_NAME = FieldSearchIndex.create(type, ApexTypeId.APEX_NAME);
    TYPES_BY_BYTECODE_NAME = FieldSearchIndex.create(type, ApexTypeId.BYTECODE_NAME);
    NAMESPACES = FieldSearchIndex.create(type, ApexTypeId.APEX_NAMESPACE);
    REFERENCES_BY_TARGET_SYMBOL = FieldSearchIndex.create(type, ApexReference.SYMBOL_NAME);
    TEST_METHODS = FieldSearchIndex.create(type, ApexMethod.TEST_METHOD);
    type.done();
    assert type.getFactory().getRecordSize() <= 4096;
  }

  /**
   * rootPathProvider stays null here, so the storage-path methods and checkIfDbSetup need an
   * instance built with the other constructor.
   */
  public ApexIndex(Nd nd, long address) {
    this.nd = nd;
    this.address = address;
  }

  /**
   * The root record sits at the start of the database's data area, which is where this address
   * points.
   */
  ApexIndex(Provider<ServerSetup> rootPathProvider) {
    this.rootPathProvider = rootPathProvider;
    this.nd = getGlobalNd();
    this.address = Database.DATA_AREA_OFFSET;
  }

  private static Nd createNd(final File databaseFile, final ChunkCache chunkCache) {
    return new Nd(
        databaseFile,
        chunkCache,
        createTypeRegistry(),
        MIN_SUPPORTED_VERSION,
        MAX_SUPPORTED_VERSION,
        CURRENT_VERSION);
  }

  /**
   * Each number is the type id under which stored nodes of that kind are mapped back to their
   * factory, so a number reused for another class would misread nodes already stored in a database
   * file.
   */
  private static NdNodeTypeRegistry<NdNode> createTypeRegistry() {
    final NdNodeTypeRegistry<NdNode> result = new NdNodeTypeRegistry<>();
    result.register(1, ApexField.type.getFactory());
    result.register(2, ApexMethod.type.getFactory());
    result.register(3, ApexMethodParameter.type.getFactory());
    result.register(4, ApexResourceFile.type.getFactory());
    result.register(5, ApexTreeNode.type.getFactory());
    result.register(6, ApexType.type.getFactory());
    result.register(7, ApexTypeId.type.getFactory());
    result.register(8, SObjectField.type.getFactory());
    result.register(9, ApexReference.type.getFactory());
    result.register(16, ApexClassInterfaceJunction.type.getFactory());

    return result;
  }

  public Nd getNd() {
    return nd;
  }

  public ApexResourceFile getResourceFile(final String location) {
    // We can get multiple results for a single location, if there are multiple copies of a file in the database.
    // Just take the most recently scanned file, since that one is most likely to be valid.
    return FILES.findBest(
        nd,
        address,
        FieldSearchIndex.SearchCriteria.create(location),
        bestResourceFile);
  }

  /**
   * Returns true only when the database file exists and a read of it finds both the first built-in
   * type name and the sample system file.
   */
  public boolean checkIfDbSetup() {
    if (checkIfDbExists()) {
      return checkIfSystemBuiltInTypesExist();
    }
    return false;
  }

  public Path getToolsStoragePath() {
    final String rootPath = this.rootPathProvider.get().getRootPath();
    // For a root of /proj this is /proj joined with the SFDX storage folder and then the tools
    // folder.
    return Paths.get(rootPath, Configuration.SFDX_STORAGE_LOCATION, Configuration.TOOLS_STORAGE_LOCATION);
  }

  public Path getApexDBPath() {
    // The database sits in a subfolder named after Configuration.VERSION, so each version uses its
    // own apex.db.
    return Paths.get(getToolsStoragePath().toString(), Configuration.VERSION.toString(), INDEX_FILENAME);
  }

  private boolean checkIfDbExists() {
    return Files.exists(getApexDBPath());
  }

  private boolean checkIfSystemBuiltInTypesExist() {
    // try-with-resources releases the read lock even if a lookup throws.
    try (IReader ignored = getNd().acquireReadLock()) {
      final ApexTypeId type = fuzzyFindTypeId(BuiltInTypes.BUILT_IN_TYPES.get(0));
      final ApexResourceFile resourceFile = getResourceFile(APEX_SYSTEM_SAMPLE_JAR_PATH);
      return type != null && resourceFile != null;
    }
  }

  private File getDBFile() {
    final Path path = getApexDBPath();
    // Failing to create the storage folder is fatal: the IOException is logged and rethrown
    // unchecked.
    if (!Files.exists(path.getParent())) {
      try {
        Files.createDirectories(path.getParent());
      } catch (IOException ioe) {
        logger.error("Unable to create storage location", ioe);
        throw new RuntimeException(ioe);
      }
    }

    // Copy our provided system apex db into the storage location if the real one is not found.
    if (!Files.exists(path) && INITIALIZE_WITH_SYSTEM_DB) {
      // A failed copy is only logged; the path is still returned and opened by createNd.
      try (InputStream systemDb = getClass().getResourceAsStream("/" + SYSTEM_DB_FILENAME)) {
        Files.copy(systemDb, path);
      } catch (IOException e) {
        logger.error("Failed to extract system apex db: " + e.getMessage());
      }
    }

    return path.toFile();
  }

  /**
   * Reads the cached Nd under the mutex and, if none is cached, builds one and stores it under the
   * mutex only if no value has been set meanwhile; in that case the cached Nd is returned and the
   * new one is dropped.
   */
  private Nd getGlobalNd() {
    final Nd localNd;

    synchronized (ndMutex) {
      localNd = this.globalNd;
    }

    if (localNd != null) {
      return localNd;
    }

    // Built outside the lock so the file work does not hold the mutex.
    final Nd ndToUse = createNd(getDBFile(), ChunkCache.getSharedInstance());

    synchronized (ndMutex) {
      if (this.globalNd == null) {
        this.globalNd = ndToUse;
      }
      return this.globalNd;
    }
  }

  /**
   * When a type with the same name ignoring case exists it is returned as is, so bytecodeName and
   * namespace are ignored; otherwise a new id is created in nd and gets a namespace only when one
   * is given.
   */
  public ApexTypeId getOrCreateApexTypeId(
      @Nullable final Namespace namespace, final String apexName, final String bytecodeName) {
    ApexTypeId existingTypeId = findExactTypeId(apexName);
    if (existingTypeId != null) {
      return existingTypeId;
    }

    final ApexTypeId result = new ApexTypeId(nd, apexName, bytecodeName);
    if (namespace != null) {
      result.setApexNamespace(namespace.getGlobal());
    }

    return result;
  }

  @Nullable
  public ApexTypeId findExactTypeId(final String apexName) {
    // The prefix search gathers candidates and the rank keeps only equal names: for "account",
    // "Account" ranks 1 and "AccountHelper" ranks -1.
    final FieldSearchIndex.SearchCriteria searchCriteria =
        FieldSearchIndex.SearchCriteria.create(apexName)
            .matchCase(false).prefix(true);

    return TYPES_BY_APEX_NAME.findBest(nd, address, searchCriteria, equalIgnoringCase(ApexTypeId.APEX_NAME, apexName));
  }

  @Nullable
  public ApexTypeId fuzzyFindTypeId(final String apexName) {
    // Unlike findExactTypeId, any prefix match counts and the shortest name wins, so "Acc" returns
    // "Account" over "AccountHelper".
    final FieldSearchIndex.SearchCriteria searchCriteria =
        FieldSearchIndex.SearchCriteria.create(apexName).matchCase(false).prefix(true);

    return TYPES_BY_APEX_NAME.findBest(nd, address, searchCriteria, shortestNameMatch);
  }

  public List<ApexTypeId> fuzzyFindTypeIds(final String apexName) {
    // Returns every prefix match with no ranking or filtering.
    final FieldSearchIndex.SearchCriteria searchCriteria =
        FieldSearchIndex.SearchCriteria.create(apexName).matchCase(false).prefix(true);

    return TYPES_BY_APEX_NAME.findAll(nd, address, searchCriteria);
  }

  public List<ApexTypeId> findTypeIdsByNamespace(final String namespace) {
    // Prefix search, so "ns" also returns types in any namespace starting with "ns".
    final FieldSearchIndex.SearchCriteria searchCriteria =
        FieldSearchIndex.SearchCriteria.create(namespace).matchCase(false).prefix(true);

    return NAMESPACES.findAll(nd, address, searchCriteria);
  }

  List<ApexResourceFile> fuzzyFindResourceFiles(final String file) {
    final FieldSearchIndex.SearchCriteria searchCriteria =
        FieldSearchIndex.SearchCriteria.create(file).matchCase(false).prefix(true);

    return FILES.findAll(nd, address, searchCriteria);
  }

  /**
   * Scans every indexed file and keeps errored ones under the source-based scheme; distinct
   * collapses names stored more than once.
   */
  public List<String> getFilesWithErrors() {
    return FILES.asList(nd, address).stream()
        .filter(f -> f.hasError() && f.getFilename().getString().startsWith(ApexIndexer.SOURCE_BASED_TYPES_SCHEME))
        .map(f -> f.getFilename().getString())
        .distinct()
        .collect(Collectors.toList());
  }

  /**
   * Same exact-name scheme as findExactTypeId, applied to filenames.
   */
  ApexResourceFile findResourceFile(final String file) {
    final FieldSearchIndex.SearchCriteria searchCriteria =
        FieldSearchIndex.SearchCriteria.create(file).matchCase(false).prefix(true);

    return FILES.findBest(nd, address, searchCriteria, equalIgnoringCase(ApexResourceFile.FILENAME, file));
  }

  /**
   * Exact searches compare case-sensitively even with matchCase(false), so callers search by prefix
   * and rank out (below 0) every name that is not equal ignoring case.
   */
  private static FieldSearchIndex.IResultRank equalIgnoringCase(FieldSearchKey<ApexIndex> key, String name) {
    return (keyNd, keyAddress) -> key.get(keyNd, keyAddress).getString().equalsIgnoreCase(name) ? 1 : -1;
  }

  public List<ApexReference> findReferencesBySymbolName(final String symbolName) {
    // Not a prefix search, so a reference is found only when its whole symbol name matches the
    // key.
    final FieldSearchIndex.SearchCriteria searchCriteria =
        FieldSearchIndex.SearchCriteria.create(symbolName).matchCase(false).prefix(false);

    return REFERENCES_BY_TARGET_SYMBOL.findAll(nd, address, searchCriteria);
  }

  public List<ApexMethod> getTestMethods() {
    // Returns every entry in the test-method index, without filtering or ranking.
    return TEST_METHODS.asList(nd, address);
  }

  /**
   * Ranks copies of the same filename by last scan time, so findBest picks the most recently
   * scanned copy.
   */
  private static final class BestResourceFile implements FieldSearchIndex.IResultRank {
    BestResourceFile() {
    }

    @Override
    public long getRank(final Nd resourceFileNd, final long resourceFileAddress) {
      return ApexResourceFile.TIME_LAST_SCANNED.get(resourceFileNd, resourceFileAddress);
    }
  }
}
