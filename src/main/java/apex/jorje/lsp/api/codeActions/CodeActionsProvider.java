/*
 * Returns the code actions for a request as a list whose entries are each either a plain Command
 * or a full CodeAction, and is handed a TelemetryData along with the request.
 */
package apex.jorje.lsp.api.codeActions;

import apex.jorje.lsp.impl.telemetry.TelemetryData;

import java.util.List;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public interface CodeActionsProvider {
    List<Either<Command, CodeAction>> provideCodeActions(CodeActionParams params, TelemetryData telemetryData);
}
