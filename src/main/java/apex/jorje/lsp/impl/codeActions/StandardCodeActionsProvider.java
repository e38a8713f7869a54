package apex.jorje.lsp.impl.codeActions;

import apex.jorje.lsp.api.codeActions.CodeActionsProvider;
import apex.jorje.lsp.impl.telemetry.TelemetryData;

import com.google.inject.Inject;

import java.util.List;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public class StandardCodeActionsProvider implements CodeActionsProvider {
    @Inject
    public StandardCodeActionsProvider() {
    }

    // Filled by issue 8
    @Override
    public List<Either<Command, CodeAction>> provideCodeActions(CodeActionParams params, TelemetryData telemetryData) {
        return List.of();
    }
}
