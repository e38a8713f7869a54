package apex.jorje.lsp.impl.rename;

import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.visitors.FieldNameConflictScope;
import apex.jorje.lsp.impl.visitors.FieldNameConflictVisitor;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.services.I18nSupport;

import com.google.inject.Provider;

import java.util.Optional;

import org.eclipse.lsp4j.RenameParams;

/**
 * Renames a field, property or enum value.
 */
final class FieldRenameHandler extends MemberRenameHandler {

    FieldRenameHandler(Member field, RenameParams renameParams, ApexCompilerService compilerService,
            ReferenceLocationProvider referenceLocationProvider, Provider<ApexIndex> apexIndexProvider,
            ApexDocumentService documentService) {
        // Field names are validated by the rules for variables.
        super(field, renameParams, IdentifierValidator.Type.VARIABLE);
        // Uses are gathered here, once the super constructor has set the new name and the
        // case-only flag that the edits depend on.
        addEdits(referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), field), compilerService,
                documentService);
    }

    /**
     * The defining type or one of its super types already has a field or property of the new name.
     */
    @Override
    public Optional<String> getConflictError() {
        // A case-only rename skips the hierarchy check. Otherwise, a field of the new name
        // anywhere up the hierarchy conflicts before any clash found at a use is considered.
        return !caseOnly && TypeInfoUtil.hierarchy(member.getDefiningType()).stream()
                .anyMatch(type -> type.fields().get(newName) != null)
                ? Optional.of(conflictMessage()) : super.getConflictError();
    }

    /**
     * A local of the new name around the use hides the field unless the use is qualified; a field
     * of an inner class around it cannot be avoided.
     */
    @Override
    Optional<String> replacementAt(AstNode node, int offset) {
        final FieldNameConflictScope scope = new FieldNameConflictScope(newName, offset);
        node.traverse(new FieldNameConflictVisitor(), scope);
        if (scope.getNodeHavingConflict().isEmpty()) {
            return Optional.of(newName);
        }
        // A field of an inner class around the use wins even over a qualified name, so no text
        // works here and the rename conflicts.
        if (scope.getNodeHavingConflict().get() instanceof UserClass) {
            return Optional.empty();
        }
        // A use that is already qualified only needs the new name; a bare use is qualified so the
        // local does not capture it.
        return Optional.of(RenameUtil.isFullyQualifiedReference(node, offset)
                ? newName : RenameUtil.getFullyQualifiedName(member, newName));
    }

    @Override
    String conflictMessage() {
        return I18nSupport.getLabel("duplicate.field", newName);
    }
}
