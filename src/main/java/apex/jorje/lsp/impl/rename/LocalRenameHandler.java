/*
 * The constructor walks the unit once to find the block that declares the local. That block, or
 * the whole unit when none was found, bounds both the reference search and the field rewrites in
 * getDocumentChanges. All edits go to one document, the one the cursor was in. A case-only rename
 * is never checked for conflicts and adds no field rewrites.
 */
package apex.jorje.lsp.impl.rename;

import apex.common.base.Result;
import apex.jorje.lsp.api.rename.RenameHandler;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.visitors.LocalInfoScopeVisitor;
import apex.jorje.lsp.impl.visitors.LocalNameConflictVisitor;
import apex.jorje.lsp.impl.visitors.ReferenceLocationsVisitor;
import apex.jorje.lsp.impl.visitors.ReferenceScope;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.statement.Statement;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.services.I18nSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Renames a local or a parameter within the statement that declares it. Fields of the new name used
 * there are qualified, so the renamed local does not hide them.
 */
final class LocalRenameHandler implements RenameHandler {
    private final LocalInfo local;
    private final String uri;
    private final String newName;
    private final AstNode unitNode;
    /**
     * Empty when the scope visitor found no enclosing statement. Edits then span the whole unit,
     * and getConflictError reports nothing.
     */
    private final Optional<Statement> containingBlock;

    LocalRenameHandler(LocalInfo local, String uri, CodeUnit unit, RenameParams renameParams) {
        this.local = local;
        this.uri = uri;
        this.newName = renameParams.getNewName();
        this.unitNode = unit.getNode();
        final LocalInfoScopeVisitor scopeVisitor = new LocalInfoScopeVisitor(local);
        // This runs once per handler, so getDocumentChanges and getConflictError share the same
        // block.
        unitNode.traverse(scopeVisitor, NoopScope.get());
        this.containingBlock = scopeVisitor.getContainingBlock();
    }

    @Override
    public List<Either<TextDocumentEdit, ResourceOperation>> getDocumentChanges() {
        final AstNode scopeNode = containingBlock.map(AstNode.class::cast).orElse(unitNode);
        final ReferenceScope scope = new ReferenceScope(local);
        scopeNode.traverse(ReferenceLocationsVisitor.get(), scope);
        // distinct() keeps one edit per location, so a location matched twice does not produce
        // overlapping edits with the same range.
        final List<TextEdit> edits = scope.getMatchingLocations().stream().distinct()
                .map(location -> new TextEdit(Locations.Ranges.from(location), newName))
                .collect(Collectors.toCollection(ArrayList::new));
        if (!isCaseOnly()) {
            // Uses of a field that shares the new name are qualified inside the scope, so the
            // renamed local does not capture them.
            edits.addAll(RenameUtil.fieldNameRewrites(scopeNode, newName));
        }
        // The version is null, so the edit does not bind itself to a particular version of the
        // client's document.
        return List.of(Either.forLeft(new TextDocumentEdit(new VersionedTextDocumentIdentifier(uri, null), edits)));
    }

    /**
     * A local of the new name in a scope around or inside the declaring one.
     */
    @Override
    public Optional<String> getConflictError() {
        // Without a declaring block there is nothing to compare nested scopes against, so no
        // conflict is reported.
        if (isCaseOnly() || containingBlock.isEmpty()) {
            return Optional.empty();
        }
        final LocalNameConflictVisitor visitor = new LocalNameConflictVisitor(containingBlock.get(), newName);
        // The visitor walks the whole unit but is told the declaring block, so it can judge which
        // locals of the new name lie in scopes around or inside it.
        unitNode.traverse(visitor, NoopScope.get());
        return visitor.hasConflictingName()
                ? Optional.of(I18nSupport.getLabel("duplicate.variable", newName)) : Optional.empty();
    }

    @Override
    public Optional<String> canBeRenamed() {
        // A local is never refused as unrenameable; only the name check and the conflict check can
        // stop it.
        return Optional.empty();
    }

    @Override
    public Optional<String> isIdentifierNameInvalid() {
        // The new name is validated as a variable name in the context of the local's defining
        // type.
        final Result<Void> result = IdentifierValidator.get()
                .validate(local.getDefiningType(), newName, IdentifierValidator.Type.VARIABLE, false, false);
        return result.hasError() ? Optional.of(result.getError()) : Optional.empty();
    }

    private boolean isCaseOnly() {
        // For example, count to Count is case-only, while count to counter is not.
        return newName.equalsIgnoreCase(local.getName());
    }
}
