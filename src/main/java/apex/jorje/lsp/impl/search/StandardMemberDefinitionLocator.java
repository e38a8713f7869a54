/*
 * Finds where a type, field or method is declared inside one document and returns it as an LSP
 * location. Each lookup retrieves the document by URI, builds a visitor for the kind of symbol,
 * compiles the document with that visitor attached, then reads the visitor's recorded location
 * through the Locator interface. Visitors keep their match in a mutable field, so a fresh one is
 * built per lookup and read only after compile returns. A missing document, an unsupported member
 * kind or no matching node all give an empty result.
 */
package apex.jorje.lsp.impl.search;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.search.MemberDefinitionLocator;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.Optional;

import org.eclipse.lsp4j.Location;

@Singleton
public class StandardMemberDefinitionLocator implements MemberDefinitionLocator {
    private final ApexCompilerService compilerService;
    private final ApexDocumentService documentService;

    @Inject
    public StandardMemberDefinitionLocator(ApexCompilerService compilerService, ApexDocumentService documentService) {
        this.compilerService = compilerService;
        this.documentService = documentService;
    }

    @Override
    public Optional<Location> locate(Member member, URI uri) {
        // An absent document short-circuits in flatMap before the switch, so it yields
        // Optional.empty without compiling anything.
        Optional<Document> optDoc = documentService.retrieve(uri);

        return optDoc.flatMap(doc -> {
            AstVisitor<AdditionalPassScope> visitor;
            // Only FIELD and METHOD get a real search; the casts rely on getMemberType agreeing
            // with the object's class. Any other kind still compiles the document but yields empty
            // through NullDefinitionLocator.
            switch (member.getMemberType()) {
                case FIELD:
                    visitor = new FieldDefinitionLocator((FieldInfo) member, uri);
                    break;
                case METHOD:
                    visitor = new MethodDefinitionLocator((MethodInfo) member, uri);
                    break;
                default:
                    visitor = new NullDefinitionLocator();
                    break;
            }
            compilerService.compile(doc, visitor);
            // The cast holds because each of the three visitor classes assigned above implements
            // Locator.
            return ((Locator) visitor).getLocation();
        });
    }

    @Override
    public Optional<Location> locate(TypeInfo info, URI uri) {
        Optional<Document> optDoc = documentService.retrieve(uri);
        if (optDoc.isPresent()) {
            Document doc = optDoc.get();

            // There is no kind switch here: one visitor checks classes, enums and interfaces
            // alike.
            AstVisitor<AdditionalPassScope> visitor = new CompilationUnitLocator(info, uri);
            compilerService.compile(doc, visitor);
            return ((Locator) visitor).getLocation();
        }

        return Optional.empty();
    }

    /**
     * Lets the callers read the result without knowing which visitor class they built.
     */
    interface Locator {
        Optional<Location> getLocation();
    }

    static class CompilationUnitLocator extends AstVisitor<AdditionalPassScope> implements Locator {
        private final TypeInfo info;
        private final URI uri;
        /**
         * Stays empty until a matching node is seen; each later match overwrites it, so when
         * several declarations match, the one visited last wins.
         */
        private Optional<Location> location = Optional.empty();

        CompilationUnitLocator(TypeInfo info, URI uri) {
            this.info = info;
            this.uri = uri;
        }

        @Override
        protected boolean defaultVisit() {
            return true;
        }

        @Override
        public void visitEnd(UserClass node, AdditionalPassScope scope) {
            super.visit(node, scope);

            TypeInfo definingType = node.getDefiningType();
            // Types match by exact, case-sensitive Apex name, whereas the member locators compare
            // bytecode names ignoring case; nodes without a defining type are skipped.
            if (definingType != null && definingType.getApexName().equals(this.info.getApexName())) {
                this.location = Optional.of(Locations.from(uri, node.getLoc()));
            }
        }

        @Override
        public void visitEnd(UserEnum node, AdditionalPassScope scope) {
            super.visit(node, scope);

            TypeInfo definingType = node.getDefiningType();
            if (definingType != null && definingType.getApexName().equals(this.info.getApexName())) {
                this.location = Optional.of(Locations.from(uri, node.getLoc()));
            }
        }

        @Override
        public void visitEnd(UserInterface node, AdditionalPassScope scope) {
            super.visit(node, scope);

            TypeInfo definingType = node.getDefiningType();
            if (definingType != null && definingType.getApexName().equals(this.info.getApexName())) {
                this.location = Optional.of(Locations.from(uri, node.getLoc()));
            }
        }

        @Override
        public Optional<Location> getLocation() {
            return location;
        }
    }

    static class FieldDefinitionLocator extends AstVisitor<AdditionalPassScope> implements Locator {
        private final FieldInfo member;
        private final URI uri;
        private Optional<Location> location = Optional.empty();

        FieldDefinitionLocator(FieldInfo member, URI uri) {
            this.member = member;
            this.uri = uri;
        }

        @Override
        protected boolean defaultVisit() {
            return true;
        }

        @Override
        public void visitEnd(Field node, AdditionalPassScope scope) {
            super.visit(node, scope);

            FieldInfo fieldInfo = node.getFieldInfo();
            // A field matches only when both its own bytecode name and its defining type's
            // bytecode name equal the target's, ignoring case, so a same-named field declared in a
            // different type is not taken.
            if (fieldInfo != null && fieldInfo.getBytecodeName().equalsIgnoreCase(member.getBytecodeName()) && fieldInfo
                    .getDefiningType().getBytecodeName().equalsIgnoreCase(member.getDefiningType().getBytecodeName())) {
                this.location = Optional.of(Locations.from(uri, node.getLoc()));
            }
        }

        @Override
        public Optional<Location> getLocation() {
            return location;
        }
    }

    static class MethodDefinitionLocator extends AstVisitor<AdditionalPassScope> implements Locator {
        private final MethodInfo member;
        private final URI uri;
        private Optional<Location> location = Optional.empty();

        MethodDefinitionLocator(MethodInfo member, URI uri) {
            this.member = member;
            this.uri = uri;
        }

        @Override
        protected boolean defaultVisit() {
            return true;
        }

        @Override
        public void visitEnd(Method node, AdditionalPassScope scope) {
            super.visit(node, scope);

            MethodInfo methodInfo = node.getMethodInfo();
            // Methods match by signature equivalence rather than by name alone, so among overloads
            // only the one whose signature fits is taken, and again only within the same defining
            // type, compared by bytecode name ignoring case.
            if (methodInfo != null && SignatureEquivalence
                    .isEquivalent(methodInfo.getSignature(), member.getSignature()) && methodInfo.getDefiningType()
                    .getBytecodeName().equalsIgnoreCase(member.getDefiningType().getBytecodeName())) {
                this.location = Optional.of(Locations.from(uri, node.getLoc()));
            }
        }

        @Override
        public Optional<Location> getLocation() {
            return location;
        }
    }

    /**
     * Used for member kinds with no search; it records nothing and always answers empty, so the
     * compile pass it rides on cannot change the result.
     */
    static class NullDefinitionLocator extends AstVisitor<AdditionalPassScope> implements Locator {
        @Override
        public Optional<Location> getLocation() {
            return Optional.empty();
        }
    }
}
