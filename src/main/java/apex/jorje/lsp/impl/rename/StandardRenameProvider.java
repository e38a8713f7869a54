package apex.jorje.lsp.impl.rename;

import apex.jorje.lsp.api.rename.RenameProvider;
import apex.jorje.lsp.impl.telemetry.TelemetryData;

import com.google.inject.Inject;

import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.WorkspaceEdit;

public class StandardRenameProvider implements RenameProvider {
    @Inject
    public StandardRenameProvider() {
    }

    // Filled by issue 8
    @Override
    public WorkspaceEdit provideRename(RenameParams params, TelemetryData telemetryData) {
        return new WorkspaceEdit();
    }
}
