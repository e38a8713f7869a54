/*
 * Turns the compile errors of one document, plus the missing-method problems a quick-fix pass
 * finds during the same compilation, into LSP diagnostics and publishes them under the document's
 * URI. Each exception goes through a diagnostic visitor that may yield nothing, so some exceptions
 * produce no diagnostic. Publishing is skipped when no client is connected, the document service
 * does not hold the document, or the URI is anonymous Apex.
 */
package apex.jorje.lsp.impl.diagnostics;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.codeActions.quickFix.MissingMethodVisitor;
import apex.jorje.lsp.impl.utils.SourceFiles;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.compiler.CodeUnit;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.PublishDiagnosticsParams;

/**
 * Compiles a document with the quick-fix pass and sends the client all of its diagnostics, so an empty list clears the
 * ones sent before. Anonymous Apex is not a class and is not checked.
 */
@Singleton
public class DiagnosticsPublisher {
    private final ApexDocumentService documentService;
    private final ApexCompilerService compilerService;
    private final Provider<ServerSetup> serverSetupProvider;
    /**
     * Maps each exception kind to an optional diagnostic; an empty result leaves that exception
     * out of the published list.
     */
    private final CompilationExceptionVisitor<Optional<Diagnostic>> diagnosticVisitor =
            new DiagnosticCompilationExceptionVisitor();

    @Inject
    public DiagnosticsPublisher(ApexDocumentService documentService, ApexCompilerService compilerService,
            Provider<ServerSetup> serverSetupProvider) {
        this.documentService = documentService;
        this.compilerService = compilerService;
        this.serverSetupProvider = serverSetupProvider;
    }

    public void publish(String uri) {
        final ExtendedLanguageClient client = serverSetupProvider.get().getLanguageClient();
        final Optional<Document> document = documentService.retrieve(URI.create(uri));
        if (client == null || document.isEmpty() || SourceFiles.isAnonApex(uri)) {
            return;
        }
        // A fresh visitor on each call, because it gathers quick fixes during this compilation and
        // is read only after it.
        final MissingMethodVisitor quickFixPass = new MissingMethodVisitor();
        final CodeUnit unit = compilerService.compile(document.get(), quickFixPass);
        // Compile errors come before quick fixes in the published list.
        final List<Diagnostic> diagnostics = Stream.concat(unit.getErrors().stream(), quickFixPass.getQuickFixes().stream())
                .map(diagnosticVisitor::visit)
                .flatMap(Optional::stream)
                .collect(Collectors.toList());
        client.publishDiagnostics(new PublishDiagnosticsParams(uri, diagnostics));
    }
}
