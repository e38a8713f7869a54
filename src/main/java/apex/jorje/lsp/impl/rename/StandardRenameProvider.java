/*
 * A rename request becomes a WorkspaceEdit in a fixed sequence. The cursor's symbol is resolved
 * first, then a handler is chosen by the symbol's kind, then the handler's checks run, and only
 * then are its edits collected. Any refusal is thrown as a response error with the InvalidParams
 * code, so the client receives a message and no edits. When the handler renames a type, the uses
 * of that class's implicit constructors are merged into the same document edits. A constructor is
 * treated as its class, so renaming one renames the type.
 */
package apex.jorje.lsp.impl.rename;

import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.rename.RenameHandler;
import apex.jorje.lsp.api.rename.RenameProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.api.workspace.DependentCompilationTracker;
import apex.jorje.lsp.impl.definition.StandardDefinitionStrategy;
import apex.jorje.lsp.impl.definition.StandardDefinitionStrategy.SymbolAtCursor;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.semantic.ast.expression.IdentifierContext;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.services.I18nSupport;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;

/**
 * Renames the symbol under the cursor with the handler for its kind. A symbol that cannot be
 * renamed, an invalid new name or a conflict is answered with the handler's message as an error.
 */
@Singleton
public class StandardRenameProvider implements RenameProvider {
    /**
     * Only these unit kinds can be renamed as types; createTypeHandler refuses every other kind.
     */
    private static final Set<UnitType> RENAMEABLE_TYPES =
            EnumSet.of(UnitType.CLASS, UnitType.INTERFACE, UnitType.ENUM, UnitType.TRIGGER);

    private final StandardDefinitionStrategy definitionStrategy;
    private final ApexCompilerService compilerService;
    private final ReferenceLocationProvider referenceLocationProvider;
    private final Provider<ApexIndex> apexIndexProvider;
    private final ApexDocumentService documentService;
    private final DependentCompilationTracker dependentCompilationTracker;

    @Inject
    public StandardRenameProvider(StandardDefinitionStrategy definitionStrategy, ApexCompilerService compilerService,
            ReferenceLocationProvider referenceLocationProvider, Provider<ApexIndex> apexIndexProvider,
            ApexDocumentService documentService, DependentCompilationTracker dependentCompilationTracker) {
        this.definitionStrategy = definitionStrategy;
        this.compilerService = compilerService;
        this.referenceLocationProvider = referenceLocationProvider;
        this.apexIndexProvider = apexIndexProvider;
        this.documentService = documentService;
        this.dependentCompilationTracker = dependentCompilationTracker;
    }

    @Override
    public WorkspaceEdit provideRename(RenameParams params, TelemetryData telemetryData) {
        // An unresolved cursor gets the same cannot.rename refusal as a symbol that cannot be
        // renamed.
        final SymbolAtCursor found = definitionStrategy
                .findSymbol(new TextDocumentPositionParams(params.getTextDocument(), params.getPosition()))
                .orElseThrow(() -> refusal(I18nSupport.getLabel("cannot.rename")));
        final RenameHandler handler = createHandler(found, params);
        // Stream.of evaluates all three checks up front. findFirst then picks the first message in
        // this order: not renameable, then invalid name, then conflict. So when several apply, the
        // renameability message wins.
        final Optional<String> refusal = Stream.of(handler.canBeRenamed(), handler.isIdentifierNameInvalid(),
                handler.getConflictError()).flatMap(Optional::stream).findFirst();
        if (refusal.isPresent()) {
            throw refusal(refusal.get());
        }
        // Copied into a mutable list because addImplicitConstructorEdits inserts into it.
        final List<Either<TextDocumentEdit, ResourceOperation>> changes = new ArrayList<>(handler.getDocumentChanges());
        if (handler instanceof TypeRenameHandler) {
            // A constructor at the cursor also yields a type handler, so the type is taken from
            // the member's defining type when the symbol is a member.
            addImplicitConstructorEdits(changes, found.getSymbol().isLeft()
                    ? found.getSymbol().getLeft() : found.getSymbol().getRight().getDefiningType(), params.getNewName());
        }
        return new WorkspaceEdit(changes);
    }

    /**
     * A class that declares no constructor is built through implicit ones, which its method table
     * does not hold; their uses are renamed with the class.
     */
    private void addImplicitConstructorEdits(List<Either<TextDocumentEdit, ResourceOperation>> changes,
            TypeInfo type, String newName) {
        // Interfaces, enums, triggers and classes that declare a constructor have no implicit
        // constructors to add.
        if (type.getUnitType() != UnitType.CLASS || type.methods().hasConstructors()) {
            return;
        }
        final SymbolResolver symbols = compilerService.getSymbolResolver();
        final Map<String, MethodInfo> constructors = new HashMap<>();
        // Four argument lists are tried: none, String, Exception, and String followed by
        // Exception. Lookups that return an error are dropped. The results are keyed by signature
        // string, so two lookups that resolve to the same constructor are handled only once.
        Stream.<List<TypeInfo>>of(List.of(), List.of(TypeInfos.STRING), List.of(TypeInfos.EXCEPTION),
                List.of(TypeInfos.STRING, TypeInfos.EXCEPTION))
                .map(arguments -> symbols.lookupMethodInfo(type, IdentifierContext.NONE, type, "<init>", arguments))
                .filter(result -> !result.hasError())
                .forEach(result -> constructors.put(result.get().getSignature().toString(), result.get()));
        for (MethodInfo constructor : constructors.values()) {
            for (Location location : referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), constructor)) {
                // A use in a file the handler already edits is appended to that file's document
                // edit, so each file keeps one TextDocumentEdit. A use in a new file gets a new
                // edit inserted at the front of the list.
                final TextDocumentEdit edit = changes.stream().filter(Either::isLeft).map(Either::getLeft)
                        .filter(e -> e.getTextDocument().getUri().equals(location.getUri())).findFirst()
                        .orElseGet(() -> {
                            final TextDocumentEdit added = new TextDocumentEdit(
                                    new VersionedTextDocumentIdentifier(location.getUri(), null), new ArrayList<>());
                            changes.add(0, Either.forLeft(added));
                            return added;
                        });
                edit.getEdits().add(new TextEdit(location.getRange(), newName));
            }
        }
    }

    private RenameHandler createHandler(SymbolAtCursor found, RenameParams params) {
        if (found.getSymbol().isLeft()) {
            return createTypeHandler(found.getSymbol().getLeft(), params);
        }
        final Member member = found.getSymbol().getRight();
        if (member.getMemberType() == Member.Type.LOCAL) {
            // A local needs only its own unit, so no index or compiler service is passed.
            return new LocalRenameHandler((LocalInfo) member, found.getUri(), found.getUnit(), params);
        }
        if (member instanceof MethodInfo && ((MethodInfo) member).isConstructor()) {
            // Renaming a constructor is turned into renaming its class.
            return createTypeHandler(member.getDefiningType(), params);
        }
        // This check runs before the method and field handlers are built, because their
        // constructors already look up uses and compile files.
        checkRenameable(member.getDefiningType());
        return member instanceof MethodInfo
                ? new MethodRenameHandler((MethodInfo) member, params, compilerService, referenceLocationProvider,
                        apexIndexProvider, documentService)
                : new FieldRenameHandler(member, params, compilerService, referenceLocationProvider,
                        apexIndexProvider, documentService);
    }

    private RenameHandler createTypeHandler(TypeInfo type, RenameParams params) {
        // Only the unit kinds in RENAMEABLE_TYPES pass; this check runs before the user-source
        // check.
        if (!RENAMEABLE_TYPES.contains(type.getUnitType())) {
            throw refusal(I18nSupport.getLabel("cannot.rename"));
        }
        checkRenameable(type);
        return new TypeRenameHandler(type, params, compilerService, referenceLocationProvider, apexIndexProvider,
                documentService, dependentCompilationTracker);
    }

    /**
     * Symbols of the standard library or the sObjects are refused before their uses are gathered.
     */
    private static void checkRenameable(TypeInfo type) {
        if (!MemberRenameHandler.isRenameable(type)) {
            throw refusal(I18nSupport.getLabel("cannot.rename"));
        }
    }

    private static ResponseErrorException refusal(String message) {
        // Each refusal carries the InvalidParams code and the message, with no data attached.
        return new ResponseErrorException(new ResponseError(ResponseErrorCode.InvalidParams, message, null));
    }
}
