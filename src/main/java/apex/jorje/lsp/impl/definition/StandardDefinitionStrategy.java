package apex.jorje.lsp.impl.definition;

import apex.jorje.lsp.api.definition.DefinitionStrategy;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.search.MemberDefinitionLocator;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.visitors.ReferenceSourceVisitor;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Finds the symbol under the cursor and where it is declared: in the document itself, or in the
 * file the index holds its (defining) type in. Locations in the document itself carry the request's
 * URI string unchanged.
 */
@Singleton
public class StandardDefinitionStrategy implements DefinitionStrategy {
    private final ApexDocumentService documentService;
    private final ApexCompilerService compilerService;
    private final Provider<ApexIndex> apexIndexProvider;
    private final MemberDefinitionLocator locator;

    @Inject
    public StandardDefinitionStrategy(ApexDocumentService documentService, ApexCompilerService compilerService,
            Provider<ApexIndex> apexIndexProvider, MemberDefinitionLocator locator) {
        this.documentService = documentService;
        this.compilerService = compilerService;
        this.apexIndexProvider = apexIndexProvider;
        this.locator = locator;
    }

    @Override
    public List<? extends Location> provideDefinition(TextDocumentPositionParams params) {
        // No symbol gives an empty list, never null.
        return findSymbol(params).map(this::locate).orElse(List.of());
    }

    /**
     * Compiles the document with a {@link ReferenceSourceVisitor} at the cursor; empty when the
     * document is unknown or no symbol is there.
     */
    public Optional<SymbolAtCursor> findSymbol(TextDocumentPositionParams params) {
        final String uri = params.getTextDocument().getUri();
        final Optional<Document> doc = documentService.retrieve(URI.create(uri));
        if (doc.isEmpty()) {
            return Optional.empty();
        }
        final ReferenceSourceVisitor visitor;
        try {
            // The offset is the line start plus the character, unclamped, unlike completion's
            // offsetOf; a line outside the document gives an empty result.
            visitor = new ReferenceSourceVisitor(
                    doc.get().getLineOffset(params.getPosition().getLine()) + params.getPosition().getCharacter());
        } catch (BadLocationException e) {
            return Optional.empty();
        }
        // The unit is only returned together with a found symbol.
        final CodeUnit unit = compilerService.compile(doc.get(), visitor);
        return visitor.getSymbol().map(symbol -> new SymbolAtCursor(uri, unit, symbol));
    }

    /**
     * The declaration of a found symbol; empty when it is not declared in a readable source.
     */
    public List<Location> locate(SymbolAtCursor found) {
        // Left holds a type, right a member.
        if (found.getSymbol().isLeft()) {
            final TypeInfo type = found.getSymbol().getLeft();
            return asList(locator.locate(type, fileOf(type, found.getUri())));
        }
        final Member member = found.getSymbol().getRight();
        // Locals live in the compiled document, so their own location is used without an index
        // lookup.
        if (member.getMemberType() == Member.Type.LOCAL) {
            return List.of(Locations.from(URI.create(found.getUri()), member.getLoc()));
        }
        // Members are looked up in the file of their defining type, which may differ from the type
        // under the cursor.
        final URI file = fileOf(member.getDefiningType(), found.getUri());
        Optional<Location> location = locator.locate(member, file);
        // A field the locator misses may be a property.
        if (location.isEmpty() && member instanceof FieldInfo) {
            location = locateProperty(member, file);
        } else if (location.isEmpty() && member instanceof MethodInfo && ((MethodInfo) member).isConstructor()) {
            // A class that declares no constructor has an implicit one: go to the class.
            location = locator.locate(member.getDefiningType(), file);
        }
        return asList(location);
    }

    /**
     * The file the index holds the type in; the document itself when that is the same file or the
     * type is not indexed (declared only in this document).
     */
    private URI fileOf(TypeInfo type, String docUri) {
        final ApexIndex index = apexIndexProvider.get();
        String filename = null;
        // The lock covers only the index lookup; getType is null for ids that are only referenced.
        try (IReader ignored = index.getNd().acquireReadLock()) {
            final ApexTypeId typeId = index.findExactTypeId(type.getApexName());
            if (typeId != null && typeId.getType() != null) {
                filename = typeId.getType().getFile().getFilename().getString();
            }
        }
        final URI doc = URI.create(docUri);
        // Normalized so that dot segments do not make the same file look different; the request's
        // URI is then returned, so the result matches what the client sent.
        return filename == null || URI.create(filename).normalize().equals(doc.normalize()) ? doc : URI.create(filename);
    }

    /**
     * Properties are found by name in their defining type: the member locator finds fields only.
     */
    private Optional<Location> locateProperty(Member property, URI file) {
        final List<Location> found = new ArrayList<>();
        // Compiles the defining type's file; if the document service cannot retrieve it, nothing
        // is found.
        documentService.retrieve(file).ifPresent(doc -> compilerService.compile(doc, new AstVisitor<AdditionalPassScope>() {
            @Override
            protected boolean defaultVisit() {
                // Descend into every node so that visitEnd is reached for properties anywhere in
                // the file.
                return true;
            }

            @Override
            public void visitEnd(Property node, AdditionalPassScope scope) {
                final FieldInfo info = node.getFieldInfo();
                // Apex names are case-insensitive, so both the property name and its defining type
                // are compared ignoring case.
                if (info.getName().equalsIgnoreCase(property.getName()) && info.getDefiningType().getApexName()
                        .equalsIgnoreCase(property.getDefiningType().getApexName())) {
                    found.add(Locations.from(file, node.getLoc()));
                }
            }
        }));
        // The first match in visit order wins.
        return found.stream().findFirst();
    }

    private static List<Location> asList(Optional<Location> location) {
        return location.map(List::of).orElse(List.of());
    }

    /**
     * A symbol found under the cursor, with the document's URI and the unit it was compiled into.
     */
    public static final class SymbolAtCursor {
        /**
         * The request's URI string as sent, unparsed.
         */
        private final String uri;
        private final CodeUnit unit;
        private final Either<TypeInfo, Member> symbol;

        SymbolAtCursor(String uri, CodeUnit unit, Either<TypeInfo, Member> symbol) {
            this.uri = uri;
            this.unit = unit;
            this.symbol = symbol;
        }

        public String getUri() {
            return uri;
        }

        public CodeUnit getUnit() {
            return unit;
        }

        public Either<TypeInfo, Member> getSymbol() {
            return symbol;
        }
    }
}
