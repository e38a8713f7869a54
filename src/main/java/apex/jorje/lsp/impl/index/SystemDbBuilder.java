package apex.jorje.lsp.impl.index;

import apex.jorje.data.Locations;
import apex.jorje.lsp.impl.ApexLanguageServerModule;
import apex.jorje.lsp.impl.services.ApexLanguageServer;
import apex.jorje.lsp.impl.services.ApexPreludeManagedService;

import com.google.common.io.MoreFiles;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Stage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Build step: indexes the built-in types and the standard library into a fresh index under a
 * temporary root and copies it to the file named by the argument, the system database that new
 * indexes start from. Any failure fails the build.
 */
public final class SystemDbBuilder {
    private SystemDbBuilder() {
    }

    public static void main(String[] args) throws Exception {
        // These static switches are set before the injector or any service is created, and they
        // stay set for the rest of the JVM.
        ApexPreludeManagedService.PRECOMPILING_SYSTEM_DB = true;
        ApexIndex.INITIALIZE_WITH_SYSTEM_DB = false;
        Locations.useIndexFactory();
        final Path root = Files.createTempDirectory("apex-system-db");
        final Injector injector = Guice.createInjector(Stage.DEVELOPMENT, new ApexLanguageServerModule());
        final ApexIndexer apexIndexer = injector.getInstance(ApexIndexer.class);
        try {
            // The root must be set before the services start, because the index is opened against
            // it.
            injector.getInstance(ApexLanguageServer.class).get().setRootPath(root.toString());
            final ServiceManager services = injector.getInstance(ServiceManager.class);
            // Starting and then stopping runs the indexing through. The copy below is taken only
            // after every service has stopped.
            services.startAsync().awaitHealthy();
            services.stopAsync().awaitStopped();

            // The first argument is required and must name a file inside a directory.
            final Path target = Paths.get(args[0]);
            Files.createDirectories(target.getParent());
            Files.copy(injector.getInstance(ApexIndex.class).getApexDBPath(), target,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // The prelude started the indexer; its thread would keep this JVM (Maven's) waiting.
            apexIndexer.stopAsync();
            // The temporary root is removed whether the build step succeeded or failed.
            MoreFiles.deleteRecursively(root);
        }
    }
}
