/*
 * Answers code-action requests for documents held by the document service; anonymous Apex and
 * unknown URIs get none. For the quick-fix kind, Information-level diagnostics are paired with the
 * fixes a MissingMethodVisitor pass found by message and range, and declareMethod turns each pair
 * into an edit that inserts a method stub, after recompiling the document with the stub to check
 * it. For the refactor-extract kind, the work goes to ExtractLocalVariable. The static helpers
 * convert between offsets and positions and build actions for both paths.
 */
package apex.jorje.lsp.impl.codeActions;

import apex.jorje.lsp.api.codeActions.CodeActionsProvider;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.codeActions.quickFix.MissingMethodException;
import apex.jorje.lsp.impl.codeActions.quickFix.MissingMethodVisitor;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.utils.SourceFiles;
import apex.jorje.lsp.impl.visitors.MethodNameConflictScope;
import apex.jorje.lsp.impl.visitors.MethodNameConflictVisitor;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.I18nSupport;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * The two advertised kinds of code action: the quick fix of each hint a {@link MissingMethodVisitor}
 * raised, and the extraction of a selected expression into a local variable.
 */
@Singleton
public class StandardCodeActionsProvider implements CodeActionsProvider {
    /**
     * One indentation level, added to the class's indentation for the stub's header and added
     * again for its return line.
     */
    static final String INDENT = "    ";

    private final ApexDocumentService documentService;
    private final ApexCompilerService compilerService;

    @Inject
    public StandardCodeActionsProvider(ApexDocumentService documentService, ApexCompilerService compilerService) {
        this.documentService = documentService;
        this.compilerService = compilerService;
    }

    @Override
    public List<Either<Command, CodeAction>> provideCodeActions(CodeActionParams params, TelemetryData telemetryData) {
        final String uri = params.getTextDocument().getUri();
        // Anonymous Apex URIs get no document, so neither kind of action is produced for them.
        final Optional<Document> document =
                SourceFiles.isAnonApex(uri) ? Optional.empty() : documentService.retrieve(URI.create(uri));
        final List<CodeAction> actions = new ArrayList<>();
        if (document.isPresent() && isRequested(params, CodeActionKind.QuickFix)) {
            actions.addAll(quickFixes(uri, document.get(), params.getContext().getDiagnostics()));
        }
        if (document.isPresent() && isRequested(params, CodeActionKind.RefactorExtract)) {
            // The namespace is looked up by the document's own URI so the trial compiles resolve
            // names as the stored document does.
            new ExtractLocalVariable(compilerService, uri, document.get(),
                    documentService.retrieveNamespace(document.get().getUri())).extract(params.getRange())
                    .ifPresent(actions::add);
        }
        // Every result goes on the CodeAction side of Either; no bare Commands are returned.
        return actions.stream().map(Either::<Command, CodeAction>forRight).collect(Collectors.toList());
    }

    /**
     * A kind is requested when the client names no kinds, or names it or a kind it belongs to.
     */
    private static boolean isRequested(CodeActionParams params, String kind) {
        final List<String> only = params.getContext().getOnly();
        // Example: only ["refactor"] admits "refactor.extract" through the prefix "refactor.";
        // only ["refactor.inline"] does not. An empty list admits nothing, because anyMatch finds
        // no element.
        return only == null || only.stream().anyMatch(k -> kind.equals(k) || kind.startsWith(k + "."));
    }

    private List<CodeAction> quickFixes(String uri, Document document, List<Diagnostic> diagnostics) {
        // Only Information-level diagnostics can match a missing-method fix.
        final List<Diagnostic> hints = diagnostics.stream()
                .filter(diagnostic -> diagnostic.getSeverity() == DiagnosticSeverity.Information)
                .collect(Collectors.toList());
        // Without hints there is nothing to match, so the extra compile is skipped.
        if (hints.isEmpty()) {
            return List.of();
        }
        final MissingMethodVisitor visitor = new MissingMethodVisitor();
        // Compiling with the visitor as an extra pass fills its list of fixes.
        compilerService.compile(document, visitor);
        final List<CodeAction> actions = new ArrayList<>();
        for (Diagnostic hint : hints) {
            // A hint matches the first fix with the same message and the same range; a hint
            // without a match adds nothing.
            visitor.getQuickFixes().stream()
                    .filter(fix -> fix.getError().equals(hint.getMessage())
                            && Locations.Ranges.from(fix.getLoc()).equals(hint.getRange()))
                    .findFirst()
                    .flatMap(fix -> declareMethod(uri, document, fix, hint))
                    .ifPresent(actions::add);
        }
        return actions;
    }

    /**
     * Declares the missing method before the closing brace of its class; offered only when the class
     * recompiled with it declares the method and the call finds it.
     */
    private Optional<CodeAction> declareMethod(String uri, Document document, MissingMethodException fix,
            Diagnostic hint) {
        try {
            // The last character of the class body should be its closing brace; if it is not a
            // '}', no stub is offered.
            final int closingBrace = fix.getUserClass().getBodyLoc().getEndIndex() - 1;
            if (closingBrace < 0 || document.getChar(closingBrace) != '}') {
                return Optional.empty();
            }
            final String indent = indentation(document, fix.getUserClass().getLoc().getStartIndex()) + INDENT;
            final int lineStart = document.getLineOffset(document.getLineNumberOfOffset(closingBrace));
            // If only blanks precede the brace on its line, the stub goes at the line start so the
            // brace keeps its indentation; for "    }" starting at 200 the offset is 200, while
            // for "foo(); }" it is the brace itself.
            final int offset =
                    document.getSource(lineStart, closingBrace - lineStart).isBlank() ? lineStart : closingBrace;
            final String body = fix.getSignature().getReturnType() == TypeInfos.VOID
                    ? "" : indent + INDENT + "return null;\n";
            // For a class at column 0 and a non-void result: "\n    private Integer count(String
            // param1) {\n        return null;\n    }\n".
            final String text = "\n" + indent + fix.getDeclaration() + " {\n" + body + indent + "}\n";

            final CodeUnit unit = compilerService.compile(document.insert(offset, text),
                    documentService.retrieveNamespace(document.getUri()));
            if (unit.getNode() == null) {
                return Optional.empty();
            }
            final MethodNameConflictScope scope =
                    new MethodNameConflictScope(fix.getSignature(), fix.getLoc().getStartIndex());
            // The scope starts from the call's signature and offset; the visitor reports a class
            // whose methods now conflict with that signature.
            unit.getNode().traverse(new MethodNameConflictVisitor(), scope);
            final String className = fix.getUserClass().getDefiningType().getApexName();
            // Apex names are compared ignoring case; the stub counts as declared only if the
            // reporting class is the fix's own class.
            final boolean declared = scope.getInnerClassHavingConflict()
                    .filter(userClass -> userClass.getDefiningType().getApexName().equalsIgnoreCase(className))
                    .isPresent();
            // The call lies inside the class body, before the insertion point, so its offset is
            // the same in both texts; an error there or inside the inserted text rejects the stub.
            final boolean clean = unit.getErrors().stream().map(error -> error.getLoc().getStartIndex())
                    .noneMatch(start -> start >= offset && start < offset + text.length()
                            || start == fix.getLoc().getStartIndex());
            if (!declared || !clean) {
                return Optional.empty();
            }
            final String title = I18nSupport.getLabel("create.method", fix.getDeclaration(), className);
            // The hint is attached so the client links the fix to that diagnostic.
            return Optional.of(codeAction(title, CodeActionKind.QuickFix, uri,
                    List.of(new TextEdit(range(document, offset, offset), text)), List.of(hint)));
        } catch (BadLocationException e) {
            return Optional.empty();
        }
    }

    static CodeAction codeAction(String title, String kind, String uri, List<TextEdit> edits,
            List<Diagnostic> diagnostics) {
        final CodeAction action = new CodeAction(title);
        action.setKind(kind);
        action.setDiagnostics(diagnostics);
        // One edit list for one document, keyed by its URI, in the edit's changes map.
        action.setEdit(new WorkspaceEdit(Map.of(uri, edits)));
        return action;
    }

    static Range range(Document document, int start, int end) throws BadLocationException {
        return new Range(position(document, start), position(document, end));
    }

    static Position position(Document document, int offset) throws BadLocationException {
        final int line = document.getLineNumberOfOffset(offset);
        return new Position(line, offset - document.getLineOffset(line));
    }

    static int offset(Document document, Position position) throws BadLocationException {
        // The inverse of position: the line's start offset plus the column.
        return document.getLineOffset(position.getLine()) + position.getCharacter();
    }

    /**
     * The blanks that start the line holding the offset.
     */
    static String indentation(Document document, int offset) throws BadLocationException {
        final int lineStart = document.getLineOffset(document.getLineNumberOfOffset(offset));
        int end = lineStart;
        // Stops at the offset or the first non-blank, so an offset inside the indentation returns
        // only the blanks before it.
        while (end < offset && Character.isWhitespace(document.getChar(end))) {
            end++;
        }
        return document.getSource(lineStart, end - lineStart);
    }
}
