package apex.jorje.lsp.impl.index;

import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Opens the index of the workspace; the module binds it as a singleton, so it is opened on the
 * first request, which must come after initialize has set the root path.
 */
public class ApexIndexProvider implements Provider<ApexIndex> {
    private final Provider<ServerSetup> serverSetupProvider;

    @Inject
    public ApexIndexProvider(Provider<ServerSetup> serverSetupProvider) {
        this.serverSetupProvider = serverSetupProvider;
    }

    @Override
    public ApexIndex get() {
        // Each call opens a new index. Only the singleton binding keeps it to one. The index gets
        // the setup provider, not the setup itself.
        return new ApexIndex(serverSetupProvider);
    }
}
