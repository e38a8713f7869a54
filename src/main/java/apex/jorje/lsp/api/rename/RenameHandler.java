package apex.jorje.lsp.api.rename;

import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Renames one symbol. Each Optional check gives the message that refuses the rename, if any.
 */
public interface RenameHandler {
    /**
     * The edits that carry out the rename, as text edits of documents or resource operations.
     */
    List<Either<TextDocumentEdit, ResourceOperation>> getDocumentChanges();

    Optional<String> getConflictError();

    Optional<String> canBeRenamed();

    Optional<String> isIdentifierNameInvalid();
}
