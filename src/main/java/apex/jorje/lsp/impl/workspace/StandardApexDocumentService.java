package apex.jorje.lsp.impl.workspace;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.StandardDocument;
import apex.jorje.lsp.impl.index.SfdxProject;
import apex.jorje.lsp.impl.utils.SfdxProjects;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standard implementation of the ApexDocumentService which wraps a map of URI to file contents.
 * <p>
 * If a document's contents are not stored, a file URI is read from disk; otherwise Optional.empty is returned.
 */
@Singleton
public final class StandardApexDocumentService implements ApexDocumentService {
    private static final Logger logger = LoggerFactory.getLogger(StandardApexDocumentService.class);

    /**
     * Concurrent maps because documents are stored, read and removed from different threads; a
     * null source or namespace would throw on put.
     */
    private final Map<URI, String> sources = new ConcurrentHashMap<>();
    private final Map<URI, String> namespaces = new ConcurrentHashMap<>();
    private final Set<URI> fauxClasses = ConcurrentHashMap.newKeySet();
    private final SfdxProjects sfdxProjectUtil;

    private final ApexCompilerService compilerService;

    @Inject
    public StandardApexDocumentService(SfdxProjects sfdxProjectUtil, ApexCompilerService compilerService) {
        this.sfdxProjectUtil = sfdxProjectUtil;
        this.compilerService = compilerService;
    }

    @Override
    public void store(URI uri, String source) {
        store(uri, source, getNamespaceForFile(uri));
    }

    @Override
    public void store(URI uri, String source, String namespace) {
        assert source != null;
        // Files of the standard library under the tools location are stored only once
        if (sources.containsKey(uri) && isStandardApexLibraryLocation(uri)) {
            return;
        }

        // Only file URIs are cached; other schemes are silently dropped and retrieve then finds
        // nothing for them.
        if (Objects.equals(uri.getScheme(), "file")) {
            sources.put(uri, source);
            namespaces.put(uri, namespace);
        }
    }

    @Override
    public Optional<Document> retrieve(URI uri) {
        final String source = sources.get(uri);
        if (source != null) {
            return Optional.of(new StandardDocument(uri, source));
        } else if (Objects.equals(uri.getScheme(), "file")) {
            try {
                // Uncached file URIs are read from disk on every call and not cached; the bytes
                // are decoded with the platform default charset.
                return Optional.of(new StandardDocument(uri, new String(Files.readAllBytes(Paths.get(uri)))));
            } catch (IOException ioe) {
                // A read failure is logged, not thrown, and falls through to an empty result.
                logger.info("Failed to retrieve contents of {}", uri, ioe);
            }
        }
        return Optional.empty();
    }

    @Override
    public String retrieveNamespace(URI uri) {
        final String namespace = namespaces.get(uri);
        if (namespace != null) {
            return namespace;
        }

        final String newNamespace = getNamespaceForFile(uri);
        // An empty namespace is not cached, so the project is looked up again on the next call.
        if (!newNamespace.isEmpty()) {
            namespaces.put(uri, newNamespace);
        }
        return newNamespace;
    }

    @Override
    public void remove(URI uri) {
        // Files of the standard library under the tools location are never removed
        if (isStandardApexLibraryLocation(uri)) {
            return;
        }
        final String removed = sources.remove(uri);
        namespaces.remove(uri);

        if (removed == null) {
            logger.info("Tried to remove an entry {} that has no value", uri);
        }
    }

    @Override
    public void addFauxClass(URI uri) {
        fauxClasses.add(uri);
    }

    @Override
    public boolean isFauxClass(URI uri) {
        return fauxClasses.contains(uri);
    }

    /**
     * Returns the namespace of a file URI if an {@link SfdxProject} can be constructed. Otherwise, an empty string is
     * returned.
     */
    private String getNamespaceForFile(URI uri) {
        final Optional<SfdxProject> sfdxProject = sfdxProjectUtil.constructSfdxProject();
        if (sfdxProject.isPresent() && Objects.equals(uri.getScheme(), "file")) {
            return sfdxProjectUtil.getNamespaceForFile(Paths.get(uri), sfdxProject.get());
        }

        return "";
    }

    private boolean isStandardApexLibraryLocation(URI uri) {
        // Substring match on the URI text against tools/<version>/StandardApexLibrary, so any URI
        // containing that path counts; sObject faux classes elsewhere under tools do not.
        return uri.toString().contains(sfdxProjectUtil.getStandardApexLibraryDir().toString());
    }
}
