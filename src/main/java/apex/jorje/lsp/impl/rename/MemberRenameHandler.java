package apex.jorje.lsp.impl.rename;

import apex.common.base.Result;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.rename.RenameHandler;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.details.CodeUnitDetailsProvider;
import apex.jorje.services.I18nSupport;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Renames a field, property or method at every use the index holds. The files with uses are
 * compiled, and each use gets the new name, or the new name qualified where something else of that
 * name would be found there instead; where no text avoids that, the rename conflicts.
 */
abstract class MemberRenameHandler implements RenameHandler {
    protected final Member member;
    protected final String newName;
    /** A rename that only changes the case of letters cannot clash with anything. */
    protected final boolean caseOnly;
    private final IdentifierValidator.Type kind;
    /**
     * Edits are kept per file in the order each file was first met.
     */
    private final Map<String, List<TextEdit>> uriToTextEdits = new LinkedHashMap<>();
    /**
     * Set by any use that no text can reach, and never cleared afterwards.
     */
    private Optional<String> conflictError = Optional.empty();

    MemberRenameHandler(Member member, RenameParams renameParams, IdentifierValidator.Type kind) {
        this.member = member;
        this.newName = renameParams.getNewName();
        this.caseOnly = newName.equalsIgnoreCase(member.getName());
        this.kind = kind;
    }

    /**
     * The types of the project's own sources, the only ones whose symbols can be renamed.
     */
    static boolean isRenameable(TypeInfo type) {
        // sObject types are refused even when the project defines them.
        return CodeUnitDetailsProvider.isUserSourced(type.getCodeUnitDetails())
                && type.getBasicType() != BasicType.SOBJECT;
    }

    /**
     * Fills the edits from the uses; the subclasses call it once their own state is set.
     */
    protected void addEdits(List<Location> locations, ApexCompilerService compilerService,
            ApexDocumentService documentService) {
        // Duplicate uses are dropped, and the rest are grouped by file in order of first
        // appearance.
        final Map<String, List<Location>> uriToLocations = locations.stream().distinct()
                .collect(Collectors.groupingBy(Location::getUri, LinkedHashMap::new, Collectors.toList()));
        // A file the document service cannot retrieve is skipped, so its uses get neither edits
        // nor a conflict.
        uriToLocations.forEach((uri, uses) -> documentService.retrieve(URI.create(uri)).ifPresent(document -> {
            // The file is compiled from its current text so that the offsets taken below match the
            // tree.
            final AstNode node = compilerService.compile(document).getNode();
            // A file that yields no tree gets no edits.
            if (node == null) {
                return;
            }
            // A case-only rename cannot capture anything, so no rewrites are needed.
            final List<TextEdit> edits = new ArrayList<>(caseOnly ? List.of() : rewrites(node));
            for (Location use : uses) {
                final Optional<String> text = caseOnly
                        ? Optional.of(newName) : replacementAt(node, offset(document, use.getRange().getStart()));
                if (text.isPresent()) {
                    edits.add(new TextEdit(use.getRange(), text.get()));
                } else {
                    // Other uses are still edited, but the recorded conflict makes the whole
                    // rename refused.
                    conflictError = Optional.of(conflictMessage());
                }
            }
            // A file is entered even when its edit list is empty.
            uriToTextEdits.put(uri, edits);
        }));
    }

    /**
     * Edits that keep other uses in the file bound to what they name now.
     */
    List<TextEdit> rewrites(AstNode node) {
        return List.of();
    }

    /**
     * The text for the use at the offset; empty when nothing written there avoids a clash.
     */
    abstract Optional<String> replacementAt(AstNode node, int offset);

    abstract String conflictMessage();

    @Override
    public List<Either<TextDocumentEdit, ResourceOperation>> getDocumentChanges() {
        return uriToTextEdits.entrySet().stream()
                .map(entry -> Either.<TextDocumentEdit, ResourceOperation>forLeft(new TextDocumentEdit(
                        new VersionedTextDocumentIdentifier(entry.getKey(), null), entry.getValue())))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<String> getConflictError() {
        return conflictError;
    }

    @Override
    public Optional<String> canBeRenamed() {
        return isRenameable(member.getDefiningType())
                ? Optional.empty() : Optional.of(I18nSupport.getLabel("cannot.rename"));
    }

    @Override
    public Optional<String> isIdentifierNameInvalid() {
        final Result<Void> result =
                IdentifierValidator.get().validate(member.getDefiningType(), newName, kind, false, false);
        return result.hasError() ? Optional.of(result.getError()) : Optional.empty();
    }

    static int offset(Document document, Position position) {
        try {
            // The offset is the line's start offset plus the character; a line starting at offset
            // 120 with character 4 gives 124.
            return document.getLineOffset(position.getLine()) + position.getCharacter();
        } catch (BadLocationException e) {
            // A position past the document means the index was built from older text. This is
            // raised unchecked.
            throw new IllegalStateException("The index is behind " + document.getUri(), e);
        }
    }
}
