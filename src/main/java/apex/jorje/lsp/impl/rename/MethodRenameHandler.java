/*
 * The handler's constructor decides where uses come from. A static method uses the single-symbol
 * index lookup, and an instance method uses the lookup that also takes the compiler service, which
 * pulls in overriding and overridden methods. The new signature keeps the defining type, return
 * type and parameter types and swaps in the new name. It is built before addEdits runs, because
 * addEdits calls rewrites and replacementAt, and both read it. Conflicts are checked at two
 * levels: against every type in the defining type's hierarchy, and for each use against the
 * classes that enclose it.
 */
package apex.jorje.lsp.impl.rename;

import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.visitors.MethodNameConflictScope;
import apex.jorje.lsp.impl.visitors.MethodNameConflictVisitor;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.semantic.symbol.type.details.CodeUnitDetailsProvider;
import apex.jorje.services.I18nSupport;

import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.TextEdit;

/**
 * Renames a method; an instance method together with the methods it overrides and those that
 * override or implement it.
 */
final class MethodRenameHandler extends MemberRenameHandler {
    private final MethodInfo method;
    /**
     * The old signature with only the name replaced; every conflict lookup compares against this.
     */
    private final Signature newSignature;

    MethodRenameHandler(MethodInfo method, RenameParams renameParams, ApexCompilerService compilerService,
            ReferenceLocationProvider referenceLocationProvider, Provider<ApexIndex> apexIndexProvider,
            ApexDocumentService documentService) {
        super(method, renameParams, IdentifierValidator.Type.METHOD);
        this.method = method;
        this.newSignature = new Signature(method.getDefiningType(), newName, method.getReturnType(),
                method.getParameterTypes());
        // This must stay after newSignature is assigned, or rewrites and replacementAt would read
        // null.
        addEdits(method.getModifiers().has(ModifierTypeInfos.STATIC)
                ? referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), method)
                : referenceLocationProvider.getInstanceMethodLocations(apexIndexProvider, compilerService, method),
                compilerService, documentService);
    }

    /**
     * Generated methods and methods that override one of the standard library keep their name.
     */
    @Override
    public Optional<String> canBeRenamed() {
        // A supertype that does not come from user source and declares the current signature means
        // the method overrides a standard-library one.
        final boolean overridesStandard = TypeInfoUtil.hierarchy(method.getDefiningType()).stream()
                .anyMatch(type -> !CodeUnitDetailsProvider.isUserSourced(type.getCodeUnitDetails())
                        && MethodNameConflictVisitor.declares(type, method.getSignature()));
        // Only when both checks pass does the base check on whether the defining type is
        // renameable run.
        return method.getGenerated().isUserDefined() && !overridesStandard
                ? super.canBeRenamed() : Optional.of(I18nSupport.getLabel("cannot.rename"));
    }

    /**
     * The defining type or one of its super types already has a method of the new signature.
     */
    @Override
    public Optional<String> getConflictError() {
        // When no type in the hierarchy declares the new signature, any conflict that addEdits
        // recorded for individual uses is returned instead.
        return !caseOnly && TypeInfoUtil.hierarchy(method.getDefiningType()).stream()
                .anyMatch(type -> MethodNameConflictVisitor.declares(type, newSignature))
                ? Optional.of(conflictMessage()) : super.getConflictError();
    }

    @Override
    List<TextEdit> rewrites(AstNode node) {
        final List<TextEdit> edits = new ArrayList<>();
        final TypeInfo definingType = method.getDefiningType();
        // defaultVisit returns true, so the visitor descends into every node, and only the end of
        // a UserClass triggers any work.
        node.traverse(new AstVisitor<NoopScope>() {
            @Override
            protected boolean defaultVisit() {
                return true;
            }

            @Override
            public void visitEnd(UserClass userClass, NoopScope scope) {
                // Classes are matched by Apex name, ignoring case, since Apex names are
                // case-insensitive; a class with no defining type is skipped.
                if (userClass.getDefiningType() != null
                        && userClass.getDefiningType().getApexName().equalsIgnoreCase(definingType.getApexName())) {
                    // Inside the method's own class, uses that would otherwise bind to a different
                    // method after the rename are rewritten.
                    edits.addAll(RenameUtil.methodNameRewrites(userClass, newSignature));
                }
            }
        }, NoopScope.get());
        return edits;
    }

    /**
     * A class around the use that declares the new signature takes the call over unless it is
     * qualified; a class that would then declare both signatures cannot take the new name.
     */
    @Override
    Optional<String> replacementAt(AstNode node, int offset) {
        final MethodNameConflictScope scope = new MethodNameConflictScope(newSignature, offset);
        // The scope records the offset, so the visitor reports only a class enclosing that use
        // that declares the new signature.
        node.traverse(new MethodNameConflictVisitor(), scope);
        if (scope.getInnerClassHavingConflict().isEmpty()) {
            // No enclosing class declares the new signature, so the bare new name still reaches
            // this method.
            return Optional.of(newName);
        }
        if (MethodNameConflictVisitor.declares(
                scope.getInnerClassHavingConflict().get().getDefiningType(), method.getSignature())) {
            // Qualifying cannot separate the two methods here, so empty is returned and addEdits
            // records the conflict message.
            return Optional.empty();
        }
        // A use that is already qualified only needs the new name; a bare one gets the qualified
        // form so the enclosing class's method does not capture it.
        return Optional.of(RenameUtil.isFullyQualifiedReference(node, offset)
                ? newName : RenameUtil.getFullyQualifiedName(method, newName));
    }

    @Override
    String conflictMessage() {
        // The message shows the new name followed by the Apex names of the parameter types,
        // comma-separated inside parentheses. For example, run with parameter types named A and B
        // gives run(A,B).
        return I18nSupport.getLabel("duplicate.method", method.getParameterTypes().stream()
                .map(TypeInfo::getApexName).collect(Collectors.joining(",", newName + "(", ")")));
    }
}
