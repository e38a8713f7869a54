/*
 * Finds the Apex source of an SFDX workspace by reading the project file at the server root,
 * walking each declared package directory and each installed package folder under the tools
 * storage location, and grouping matching file URIs into a map keyed by namespace. Walks use two
 * visitor layers: PackagesFileVisitor adapts the NIO file walk and tags every file with one fixed
 * namespace, then passes it to a ProjectFileVisitor that filters by extension and adds the URI to
 * a shared map. Namespaces for single files are derived from which known directory holds them.
 * Tool directory paths are rebuilt from the server root on every call.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.index.SfdxProject;
import apex.jorje.lsp.impl.index.SfdxProjectPOJO;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The root path is fetched through the provider on each call rather than at construction, so
 * methods always use the current ServerSetup.
 */
@Singleton
public class SfdxProjects {

  private static final Logger logger = LoggerFactory.getLogger(SfdxProjects.class);
  /**
   * Read from the top level of each installed package folder to find that package's namespace.
   */
  private static final String NAMESPACE_FILE = "installed-package.json";

  private final Provider<ServerSetup> serverSetupProvider;

  @Inject
  public SfdxProjects(Provider<ServerSetup> serverSetupProvider) {
    this.serverSetupProvider = serverSetupProvider;
  }

  /**
   * Takes the last '/'-separated segment, lowercased, and for a .cls name splits it by the
   * configured separator. Only three or more pieces make the first piece the namespace; one or two
   * pieces give "". A string made only of slashes splits to an empty array, which the length check
   * turns into "".
   */
  public static String getNamespaceForSObject(String filePathString) {
    String[] splitPath = filePathString.split("/");
    String namespace = "";

    if (splitPath.length > 0) {
      String fileName = splitPath[splitPath.length - 1].toLowerCase();
      if (fileName.endsWith(".cls")) {
        String[] splitName = fileName.split(Configuration.SOBJECT_CUSTOM_SEPARATOR);
        if (splitName.length > 2) {
          namespace = splitName[0];
        }
      }
    }

    return namespace;
  }

  /**
   * The project file is re-read and re-parsed on every call; a missing file, a read error or
   * malformed JSON all give an empty Optional, with the last two logged.
   */
  public synchronized Optional<SfdxProject> constructSfdxProject() {
    SfdxProject sfdxProject = null;
    Path sfdxProjectFilePath = Paths.get(serverSetupProvider.get().getRootPath(), Configuration.SFDX_PROJECT_FILE);

    if (Files.exists(sfdxProjectFilePath)) {
      try {
        sfdxProject = SfdxProject.from(
            new String(Files.readAllBytes(sfdxProjectFilePath)),
            serverSetupProvider.get());
      } catch (IOException ioe) {
        logger.error("Failed to retrieve contents of {}", sfdxProjectFilePath, ioe);
      } catch (JsonSyntaxException jse) {
        logger.error("Contents of {} is invalid json", sfdxProjectFilePath, jse);
      }
    }

    return Optional.ofNullable(sfdxProject);
  }

  /**
   * Retrieves all apex class and trigger URIs for a given SfdxProject
   *
   * @param sfdxProject - The sfdx project to retrieve all source files, including both
   * project/package folders (from sfdx-project.json), as well as installed packages (in
   * .sfdx/tools/installed-packages)
   * @return Map<namespace, Set < uri>> for all .cls and .trg files
   */
  public synchronized Map<String, Set<URI>> getSfdxFiles(SfdxProject sfdxProject) {
    // A fresh map per call, so results from earlier calls never mix in; the visitor fills it in
    // place.
    final Map<String, Set<URI>> mapApexUris = Maps.newHashMap();

    visitSfdxFiles(sfdxProject, new StandardProjectFileVisitor(mapApexUris));

    return mapApexUris;
  }

  /**
   * Retrieves all apex class and trigger URIs for the SFDX project
   *
   * @return Map<namespace, Set < uri>> for all .cls and .trg files
   */
  public synchronized Map<String, Set<URI>> getSfdxFiles() {
    final Map<String, Set<URI>> mapApexUris = Maps.newHashMap();

    // Builds the project from disk first, so the map stays empty when the project file is absent
    // or unreadable.
    visitSfdxFiles(new StandardProjectFileVisitor(mapApexUris));

    return mapApexUris;
  }

  /**
   * Retrieves all apex class URIs for the SFDX project
   *
   * @return Map<namespace, Set < uri>> for all .cls files
   */
  public synchronized Map<String, Set<URI>> getClassFiles() {
    final Map<String, Set<URI>> mapApexUris = Maps.newHashMap();

    // Only .cls files are kept, and their URIs are not normalized, unlike the .cls/.trg
    // collection.
    visitSfdxFiles(new ProjectClassFileVisitor(mapApexUris));

    return mapApexUris;
  }

  /**
   * Retrieves the namespace for the given file.
   *
   * @param file - The path of the file to get namespace for
   * @param project - The SfdxProject that 'file' belongs to
   * @return The calculated namespace
   */
  public String getNamespaceForFile(Path file, SfdxProject project) {
    // The public form never applies the sobject check.
    return getNamespaceForFile(file, project, false);
  }

  /**
   * Checks run in order and the first match wins, so a file inside a package directory gets the
   * project namespace even if a later test would also match. For a standard library file the
   * parent folder name is the namespace, e.g. <root>/…/<library dir>/System/Foo.cls gives
   * "System".
   */
  private String getNamespaceForFile(Path file, SfdxProject project, boolean getSObjectNamespace) {
    final String namespace;
    if (project.isUnderPackageDirectory(file)) {
      namespace = project.namespace;
    } else if (isUnderReferencedPackages(file, project)) {
      namespace = getReferencedPackageNamespace(file, project);
    } else if (getSObjectNamespace && isSObject(file.toString())) {
      namespace = getNamespaceForSObject(file.toString());
    } else if (isUnderStandardApexLibrary(file, project)) {
      namespace = file.getParent().getFileName().toString();
    } else {
      namespace = "";
    }

    // The project namespace may be null; callers always get a non-null string.
    return namespace != null ? namespace : "";
  }

  public Path getStandardObjectsDir() {
    return getStandardObjectsDir(serverSetupProvider.get().getRootPath());
  }

  public Path getCustomObjectsDir() {
    return getCustomObjectsDir(serverSetupProvider.get().getRootPath());
  }

  public Path getSObjectsDir() {
    return getSObjectsDir(serverSetupProvider.get().getRootPath());
  }

  public Path getSFDXToolsDir() {
    return Paths.get(serverSetupProvider.get().getRootPath(), Configuration.SFDX_STORAGE_LOCATION,
        Configuration.TOOLS_STORAGE_LOCATION);
  }

  public Path getStandardApexLibraryDir() {
    // The standard library sits in a subfolder named after the configured version, beneath the
    // tools directory.
    return getSFDXToolsDir().resolve(Configuration.VERSION.toString()).resolve(Configuration.STANDARD_APEX_LIBRARY);
  }

  private Path getStandardObjectsDir(String rootPath) {
    // Layout is <root>/<storage>/<tools>/<sobjects>/<standard faux classes>.
    return Paths.get(rootPath, Configuration.SFDX_STORAGE_LOCATION, Configuration.TOOLS_STORAGE_LOCATION,
        Configuration.SOBJECTS_DIR, Configuration.STANDARD_FAUX_CLASSES_DIR);
  }

  private Path getCustomObjectsDir(String rootPath) {
    // Same layout as the standard objects directory, ending in the custom faux classes folder.
    return Paths.get(rootPath, Configuration.SFDX_STORAGE_LOCATION, Configuration.TOOLS_STORAGE_LOCATION,
        Configuration.SOBJECTS_DIR, Configuration.CUSTOM_FAUX_CLASSES_DIR);
  }

  private Path getSObjectsDir(String rootPath) {
    return Paths.get(rootPath, Configuration.SFDX_STORAGE_LOCATION, Configuration.TOOLS_STORAGE_LOCATION,
        Configuration.SOBJECTS_DIR);
  }

  public Path getSfdxProjectPath() {
    return Paths.get(serverSetupProvider.get().getRootPath(), Configuration.SFDX_PROJECT_FILE);
  }

  public boolean isSObject(String filePath) {
    try {
      String filePathString = Paths.get(new URI(filePath)).toString();
      return filePathString.contains(getStandardObjectsDir().toString())
          || filePathString.contains(getCustomObjectsDir().toString());

    } catch (URISyntaxException e) {
      logger.error("Invalid URI: " + e.getStackTrace());
    }
    return false;
  }

  public boolean isCustomSObject(String filePath) {
    try {
      String filePathString = Paths.get(new URI(filePath)).toString();
      // Only the custom faux classes directory is tested here.
      return filePathString.contains(getCustomObjectsDir().toString());

    } catch (URISyntaxException e) {
      logger.error("Invalid URI: " + e.getStackTrace());
    }
    return false;
  }

  public boolean isStandardSObject(String filePath) {
    try {
      String filePathString = Paths.get(new URI(filePath)).toString();
      return filePathString.contains(getStandardObjectsDir().toString());

    } catch (URISyntaxException e) {
      logger.error("Invalid URI: " + e.getStackTrace());
    }
    return false;
  }

  public boolean isStandardApex(String filePath) {
    try {
      String filePathString = Paths.get(new URI(filePath)).toString();
      // Matches any file whose path contains the versioned standard library directory.
      return filePathString.contains(getStandardApexLibraryDir().toString());

    } catch (URISyntaxException e) {
      logger.error("Invalid URI: " + e.getStackTrace());
    }
    return false;
  }

  /**
   * Package paths from the project file are resolved against the server root; entries with a null
   * path are skipped, and a missing or unreadable directory is logged while the other directories
   * are still walked. Every file found in package directories is tagged with the project
   * namespace.
   */
  private synchronized void visitSfdxFiles(SfdxProject sfdxProject, ProjectFileVisitor visitor) {
    String projectNamespace = sfdxProject.namespace;

    if (sfdxProject.packageDirectories != null) {
      for (SfdxProjectPOJO.PackageDirectoriesPOJO pkg : sfdxProject.packageDirectories) {
        if (pkg.path != null) {
          Path pkgPath = Paths.get(serverSetupProvider.get().getRootPath(), pkg.path);
          try {
            Files.walkFileTree(pkgPath, new PackagesFileVisitor(projectNamespace, visitor));
          } catch (NoSuchFileException ioe) {
            logger.error(
                "Package directory {} does not exist! Check sfdx-project.json.", pkgPath);
          } catch (IOException ioe) {
            logger.error(
                "Failed to retrieve contents of {}, due to error \"{}\"",
                pkgPath,
                ioe.getMessage());
          }
        }
      }
    }

    Path referencedPackagesRoot = getInstalledPackagesFolder(sfdxProject);
    if (Files.exists(referencedPackagesRoot)) {
      // Only immediate children are listed; plain files at this level are ignored, and each
      // subfolder is treated as one installed package.
      File[] installedPackages = new File(referencedPackagesRoot.toString()).listFiles();
      for (File installedPackage : installedPackages) {
        if (installedPackage.isDirectory()) {
          String namespace = getInstalledPackageNamespace(installedPackage.toPath());
          // Each installed package is walked under the namespace read from its own
          // installed-package.json, which is "" when that file is absent or invalid; a package
          // that fails to be walked is logged and the others are still walked.
          try {
            Files.walkFileTree(installedPackage.toPath(), new PackagesFileVisitor(namespace, visitor));
          } catch (IOException ioe) {
            logger.error("Failed to retrieve contents of {}", installedPackage, ioe);
          }
        }
      }
    }
  }

  /**
   * Retrieves all apex class URIs under the given path.
   *
   * @param path - The path to traverse
   * @return Map<namespace, Set < uri>> for all .cls files
   */
  public Map<String, Set<URI>> getApexSourceFilesFromTools(Path path) {
    // Not synchronized, unlike the project walks. A path that does not exist gives an empty map,
    // and every URI lands under the "" key.
    Map<String, Set<URI>> fileUris = Maps.newHashMap();

    if (Files.exists(path)) {
      try {
        Files.walkFileTree(path, new SObjectsFileVisitor(fileUris));
      } catch (IOException ioe) {
        logger.error("Failed to retrieve contents of {}", path, ioe);
      }
    }

    return fileUris;
  }

  private synchronized void visitSfdxFiles(ProjectFileVisitor visitor) {
    // An absent project means no visiting at all.
    Optional<SfdxProject> sfdxProjectOptional = constructSfdxProject();

    if (sfdxProjectOptional.isPresent()) {
      final SfdxProject sfdxProject = sfdxProjectOptional.get();
      visitSfdxFiles(sfdxProject, visitor);
    }
  }

  private boolean isUnderReferencedPackages(Path file, SfdxProject project) {
    Path referencedPackagesRoot = getInstalledPackagesFolder(project);
    // Path.startsWith compares whole name elements, so a sibling folder whose name merely begins
    // with the same text does not match.
    return file.startsWith(referencedPackagesRoot);
  }

  private boolean isUnderStandardApexLibrary(Path file, SfdxProject project) {
    // Requires both a location under the server root and the library folder name appearing
    // anywhere in the full path string.
    return file.startsWith(project.getServerSetup().getRootPath())
        && file.toString().contains(Configuration.STANDARD_APEX_LIBRARY);
  }

  private String getInstalledPackageNamespace(Path pkgFolder) {
    Path pathToNamespaceFile = Paths.get(pkgFolder.toString(), NAMESPACE_FILE);
    if (Files.exists(pathToNamespaceFile)) {
      try {
        InstalledPackagePOJO installedPackagePojo =
            new Gson().fromJson(new String(Files.readAllBytes(pathToNamespaceFile)),
                InstalledPackagePOJO.class);
        // An empty file or one with no namespace field gives "".
        return installedPackagePojo != null && installedPackagePojo.namespace != null
            ? installedPackagePojo.namespace : "";
      } catch (IOException ioe) {
        // A read failure gives "" without logging, unlike a JSON error.
        return "";
      } catch (JsonSyntaxException jse) {
        logger.error("Contents of {} is invalid json", pathToNamespaceFile, jse);
        return "";
      }
    }

    return "";
  }

  private String getReferencedPackageNamespace(Path file, SfdxProject project) {
    Path referencedPackagesRoot = getInstalledPackagesFolder(project);
    // The caller has already checked the file lies under the root, so the first element of the
    // relative path is the package folder: <root>/pkgA/classes/Foo.cls gives pkgA, and the
    // namespace is read from <root>/pkgA/installed-package.json.
    Path relativePathToFile = referencedPackagesRoot.relativize(file);
    Path enclosingPkg = relativePathToFile.subpath(0, 1);
    Path packagePath = Paths.get(referencedPackagesRoot.toString(), enclosingPkg.toString());
    return getInstalledPackageNamespace(packagePath);
  }

  private Path getInstalledPackagesFolder(SfdxProject project) {
    return Paths.get(project.getServerSetup().getRootPath(), Configuration.SFDX_STORAGE_LOCATION,
        Configuration.TOOLS_STORAGE_LOCATION, Configuration.INSTALLED_PACKAGES);
  }

  /**
   * Gson fills this by reflection; only the namespace field of the JSON is read, other fields are
   * ignored.
   */
  private class InstalledPackagePOJO {

    String namespace;
  }

  /**
   * Called once per walked file with the namespace already chosen by the enclosing walk.
   */
  interface ProjectFileVisitor {

    FileVisitResult visitFile(String namespace, Path file, BasicFileAttributes attrs);
  }

  /**
   * Only visitFile is overridden, so all directories are entered; a file that cannot be visited
   * makes the default handler rethrow, ending the walk with an IOException that the caller logs.
   */
  private class PackagesFileVisitor extends SimpleFileVisitor<Path> {

    private final String namespace;
    private final ProjectFileVisitor visitor;

    PackagesFileVisitor(String namespace, ProjectFileVisitor visitor) {
      this.visitor = visitor;
      this.namespace = namespace;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
      // The inner visitor's result decides whether the walk continues; the visitors shown always
      // continue.
      return visitor.visitFile(namespace, file, attrs);
    }
  }

  private class StandardProjectFileVisitor implements ProjectFileVisitor {

    /**
     * The caller's map, mutated in place during the walk.
     */
    final Map<String, Set<URI>> apexUris;

    StandardProjectFileVisitor(Map<String, Set<URI>> apexUris) {
      this.apexUris = apexUris;
    }

    @Override
    public FileVisitResult visitFile(String namespace, Path file, BasicFileAttributes attrs) {
      if (ApexIndexer.CLS_MATCHER.matches(file)
          || ApexIndexer.TRG_MATCHER.matches(file)) {
        // Normalizing removes redundant "." and ".." segments so one file reached by different
        // spellings yields one set entry.
        URI docUri = file.toUri().normalize();

        // The set for a namespace is created on its first file and reused after that.
        Set<URI> uris = apexUris.get(namespace);

        if (uris != null) {
          uris.add(docUri);
        } else {
          apexUris.put(namespace, Sets.newHashSet(docUri));
        }
      }

      return FileVisitResult.CONTINUE;
    }
  }

  private class ProjectClassFileVisitor implements ProjectFileVisitor {

    final Map<String, Set<URI>> apexUris;

    ProjectClassFileVisitor(Map<String, Set<URI>> apexUris) {
      this.apexUris = apexUris;
    }

    @Override
    public FileVisitResult visitFile(String namespace, Path file, BasicFileAttributes attrs) {
      if (ApexIndexer.CLS_MATCHER.matches(file)) {
        // Kept as returned by toUri, without normalization.
        URI docUri = file.toUri();

        Set<URI> uris = apexUris.get(namespace);

        if (uris != null) {
          uris.add(docUri);
        } else {
          apexUris.put(namespace, Sets.newHashSet(docUri));
        }
      }

      return FileVisitResult.CONTINUE;
    }
  }

  // Collects .cls files found under the given tools directory, all in the empty namespace
  private class SObjectsFileVisitor extends SimpleFileVisitor<Path> {

    private final Map<String, Set<URI>> sobjectUris;

    SObjectsFileVisitor(Map<String, Set<URI>> sobjectUris) {
      this.sobjectUris = sobjectUris;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
      // Files of any other extension are skipped; the empty namespace is used because these tool
      // files carry no package namespace.
      if (ApexIndexer.CLS_MATCHER.matches(file)) {
        String namespace = "";
        URI docUri = file.toUri().normalize();
        Set<URI> uris = sobjectUris.get(namespace);

        if (uris != null) {
          uris.add(docUri);
        } else {
          sobjectUris.put(namespace, Sets.newHashSet(docUri));
        }
      }
      return FileVisitResult.CONTINUE;
    }

  }
}
