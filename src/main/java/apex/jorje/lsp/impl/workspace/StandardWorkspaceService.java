/*
 * Forwards each workspace notification from the language client, unchanged, to the injected
 * WorkspaceChangeListener. The class keeps no state besides that listener, and since it is a
 * singleton, every notification reaches the same listener instance.
 */
package apex.jorje.lsp.impl.workspace;

import apex.jorje.lsp.api.workspace.WorkspaceChangeListener;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * Hands the client's workspace notifications to the listener that keeps the index current.
 */
@Singleton
public class StandardWorkspaceService implements WorkspaceService {
    /**
     * Set once by injection. Both notification methods delegate to it and return nothing of their
     * own.
     */
    private final WorkspaceChangeListener workspaceChangeListener;

    @Inject
    public StandardWorkspaceService(WorkspaceChangeListener workspaceChangeListener) {
        this.workspaceChangeListener = workspaceChangeListener;
    }

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
        workspaceChangeListener.didChangeConfiguration(params);
    }

    @Override
    public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
        workspaceChangeListener.didChangeWatchedFiles(params);
    }
}
