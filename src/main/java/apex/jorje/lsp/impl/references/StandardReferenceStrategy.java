/*
 * Each request first resolves the symbol under the cursor through the definition strategy. The
 * code then collects its uses from a source that depends on the symbol's kind. Uses land in an
 * insertion-ordered set, so duplicates drop out while the provider's order is kept. After that,
 * the definition strategy's declaration locations are added or removed depending on the request's
 * include-declaration flag. Constructors and static methods go through the plain index lookup,
 * like types and fields. Only overridable instance methods use the lookup that also takes the
 * compiler service.
 */
package apex.jorje.lsp.impl.references;

import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.references.ReferenceStrategy;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.definition.StandardDefinitionStrategy;
import apex.jorje.lsp.impl.definition.StandardDefinitionStrategy.SymbolAtCursor;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.visitors.LocalInfoScopeVisitor;
import apex.jorje.lsp.impl.visitors.ReferenceLocationsVisitor;
import apex.jorje.lsp.impl.visitors.ReferenceScope;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.ReferenceParams;

/**
 * Finds the uses of the symbol under the cursor: types and members through the index (an instance
 * method together with its overrides and implementations), locals and parameters in the document.
 */
@Singleton
public class StandardReferenceStrategy implements ReferenceStrategy {
    private final StandardDefinitionStrategy definitionStrategy;
    private final ReferenceLocationProvider referenceLocationProvider;
    /**
     * Kept as a provider: get() is called on each request rather than once at construction, and
     * the instance-method lookup receives the provider itself.
     */
    private final Provider<ApexIndex> apexIndexProvider;
    private final ApexCompilerService compilerService;

    @Inject
    public StandardReferenceStrategy(StandardDefinitionStrategy definitionStrategy,
            ReferenceLocationProvider referenceLocationProvider, Provider<ApexIndex> apexIndexProvider,
            ApexCompilerService compilerService) {
        this.definitionStrategy = definitionStrategy;
        this.referenceLocationProvider = referenceLocationProvider;
        this.apexIndexProvider = apexIndexProvider;
        this.compilerService = compilerService;
    }

    @Override
    public List<? extends Location> provideReferences(ReferenceParams params) {
        final Optional<SymbolAtCursor> found = definitionStrategy.findSymbol(params);
        // An unresolved cursor is answered with an empty list, not an error.
        if (found.isEmpty()) {
            return List.of();
        }
        final Set<Location> locations = new LinkedHashSet<>(references(found.get()));
        // Declarations are looked up in every case because both branches below need them.
        final List<Location> declarations = definitionStrategy.locate(found.get());
        // A request without a context is treated like one that excludes declarations, so a
        // declaration that the reference search itself returned is removed.
        if (params.getContext() != null && params.getContext().isIncludeDeclaration()) {
            locations.addAll(declarations);
        } else {
            locations.removeAll(declarations);
        }
        return new ArrayList<>(locations);
    }

    private List<Location> references(SymbolAtCursor found) {
        // The left side of the symbol is a type, the right side a member.
        if (found.getSymbol().isLeft()) {
            return referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), found.getSymbol().getLeft());
        }
        final Member member = found.getSymbol().getRight();
        // Locals and parameters are matched only inside the cursor's own unit, never through the
        // index.
        if (member.getMemberType() == Member.Type.LOCAL) {
            return localReferences(found, (LocalInfo) member);
        }
        // A constructor or a static method cannot be overridden, so it falls through to the
        // single-symbol index lookup below.
        if (member instanceof MethodInfo && !((MethodInfo) member).isConstructor()
                && !member.getModifiers().has(ModifierTypeInfos.STATIC)) {
            return referenceLocationProvider.getInstanceMethodLocations(apexIndexProvider, compilerService,
                    (MethodInfo) member);
        }
        return referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), member);
    }

    /**
     * The uses of a local or parameter within the statement that declares it.
     */
    private static List<Location> localReferences(SymbolAtCursor found, LocalInfo local) {
        final AstNode unit = found.getUnit().getNode();
        // A unit without a node yields no uses.
        if (unit == null) {
            return List.of();
        }
        // The first pass only locates the statement that declares the local; it carries no scope
        // state, so a NoopScope is enough.
        final LocalInfoScopeVisitor scopeVisitor = new LocalInfoScopeVisitor(local);
        unit.traverse(scopeVisitor, NoopScope.get());
        final ReferenceScope scope = new ReferenceScope(local);
        // The matching pass is bounded to that block, or to the whole unit when no block was
        // found.
        scopeVisitor.getContainingBlock().map(AstNode.class::cast).orElse(unit)
                .traverse(ReferenceLocationsVisitor.get(), scope);
        // The unit's URI string is parsed once and applied to every matched location; URI.create
        // throws IllegalArgumentException on a malformed string.
        final URI uri = URI.create(found.getUri());
        return scope.getMatchingLocations().stream().map(location -> Locations.from(uri, location))
                .collect(Collectors.toList());
    }
}
