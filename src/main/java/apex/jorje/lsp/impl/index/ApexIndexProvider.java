package apex.jorje.lsp.impl.index;

import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

/**
 * Opens the one index of the workspace on the first request, which must come after initialize has
 * set the root path.
 */
@Singleton
public class ApexIndexProvider implements Provider<ApexIndex> {
    private final Provider<ServerSetup> serverSetupProvider;
    private ApexIndex apexIndex;

    @Inject
    public ApexIndexProvider(Provider<ServerSetup> serverSetupProvider) {
        this.serverSetupProvider = serverSetupProvider;
    }

    @Override
    public synchronized ApexIndex get() {
        if (apexIndex == null) {
            apexIndex = new ApexIndex(serverSetupProvider);
        }
        return apexIndex;
    }
}
