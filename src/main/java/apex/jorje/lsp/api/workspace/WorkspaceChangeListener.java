/*
 * Two callbacks, one for each workspace notification kind the client sends: configuration changes
 * and watched-file events.
 */
package apex.jorje.lsp.api.workspace;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;

/**
 * Receives the client's workspace notifications.
 */
public interface WorkspaceChangeListener {
    void didChangeConfiguration(DidChangeConfigurationParams params);

    void didChangeWatchedFiles(DidChangeWatchedFilesParams params);
}
