/*
 * Manages the .d.ts type definition files for Apex sources. One method deletes existing definition
 * files under the writer's typings folder, and the others build a module per Apex document URI and
 * pass it to the writer. A URI with no retrievable document, or no applicable module, produces
 * nothing. The map overload ignores its namespace keys and processes each URI set in turn.
 */
package apex.jorje.lsp.impl.typings;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.utils.SfdxProjects;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class Typings {
  /**
   * Matches any path ending in ".d.ts", at any depth.
   */
  private static final PathMatcher TYPE_DEFINITION_MATCHER =
      FileSystems.getDefault().getPathMatcher("glob:**.d.ts");
  private static final Logger logger = LoggerFactory.getLogger(Typings.class);
  private final TypeDefinitionWriter typeDefinitionWriter;
  private final ApexCompilerService compilerService;
  private final ApexDocumentService documentService;
  private final SfdxProjects sfdxProjectsUtil;

  @Inject
  public Typings(
      TypeDefinitionWriter typeDefinitionWriter,
      ApexCompilerService compilerService,
      ApexDocumentService documentService,
      SfdxProjects sfdxProjectsUtil) {
    this.typeDefinitionWriter = typeDefinitionWriter;
    this.compilerService = compilerService;
    this.documentService = documentService;
    this.sfdxProjectsUtil = sfdxProjectsUtil;
  }

  public void removeTypeDefinitionFiles() {
    try {
      final Path apexTypingsFolder = typeDefinitionWriter.getApexTypingsFolder();
      if (Files.exists(apexTypingsFolder)) {
        // The walk stream holds open directory handles, so try-with-resources closes it.
        try (Stream<Path> paths = Files.walk(apexTypingsFolder)) {
          // Reverse order visits children before their parents. Only .d.ts files are deleted, so
          // the directories themselves remain.
          paths.sorted(Comparator.reverseOrder())
              .filter(TYPE_DEFINITION_MATCHER::matches)
              .map(Path::toFile)
              .forEach(File::delete);
        }
      }
    } catch (IOException ioe) {
      // Walking errors are logged here, and nothing propagates to the caller.
      logger.error(
          "Failed to delete the d.ts files at {}", typeDefinitionWriter.getApexTypingsFolder(), ioe);
    }
  }

  public void generateTypeDefinitions(Set<URI> apexUris) {
    apexUris.forEach(
        uri -> {
          Optional<Document> document = documentService.retrieve(uri);
          document.ifPresent(
              doc -> {
                // A fresh generator per document, bound to that document.
                TypeDefinitionGenerator generator =
                    new TypeDefinitionGenerator(compilerService, sfdxProjectsUtil, doc);
                Optional<TypeDefinitionModule> module = generator.buildModulesIfApplicable();
                module.ifPresent(typeDefinitionWriter::writeModule);
              });
        });
  }

  public void generateTypeDefinitions(Map<String, Set<URI>> apexUris) {
    // The namespace key is not used, so every URI set is handled the same way.
    apexUris.forEach((namespace, uris) -> generateTypeDefinitions(uris));
  }
}
