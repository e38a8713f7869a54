/*
 * Answers a rename request with one workspace edit; a telemetry record is passed along with every
 * call.
 */
package apex.jorje.lsp.api.rename;

import apex.jorje.lsp.impl.telemetry.TelemetryData;

import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.WorkspaceEdit;

public interface RenameProvider {
    WorkspaceEdit provideRename(RenameParams params, TelemetryData telemetryData);
}
