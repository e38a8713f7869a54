/*
 * Saves generated TypeScript definition modules to disk. The typings root is rebuilt from the
 * workspace root path each time a module is written. The module's kind folder and then its file
 * name are appended to it, so an SOBJECT module named Foo__c.d.ts goes into the SOBJECT folder
 * under that root.
 */
package apex.jorje.lsp.impl.typings;

import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.inject.Provider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes definition modules under {@code <root>/.sfdx/typings/lwc}, one folder per module kind.
 */
@Singleton
public class TypeDefinitionWriter {
    private static final Logger logger = LoggerFactory.getLogger(TypeDefinitionWriter.class);

    private final Provider<ServerSetup> serverSetupProvider;

    @Inject
    public TypeDefinitionWriter(Provider<ServerSetup> serverSetupProvider) {
        this.serverSetupProvider = serverSetupProvider;
    }

    public Path getApexTypingsFolder() {
        // The root path is read from the server setup at each call, so a changed workspace root is
        // picked up. The other three segments are Configuration constants.
        return Paths.get(serverSetupProvider.get().getRootPath(), Configuration.SFDX_STORAGE_LOCATION,
                Configuration.TYPINGS_STORAGE_LOCATION, Configuration.TYPINGS_FOR_LWC_STORAGE_LOCATION);
    }

    /**
     * Replaces the module's file; a failure is logged and the other modules are still written.
     */
    public void writeModule(TypeDefinitionModule module) {
        final Path file = getApexTypingsFolder()
                .resolve(module.getKind().getFolder())
                .resolve(module.getFileName());
        try {
            // Creates the kind folder and any missing parents. Files.write then creates the file,
            // or truncates and overwrites an existing one.
            Files.createDirectories(file.getParent());
            Files.write(file, module.getContent().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.error("Failed to write {}", file, e);
        }
    }
}
