/*
 * Offers type names for the identifier fragment before the cursor. For a dotted fragment such as
 * System.Da it looks up the types of the namespace before the last dot and keeps those whose
 * label, with the qualifier removed, starts with the text after the dot. In a constructor context
 * it also adds fuzzy index matches for the whole fragment. It then drops labels that still hold a
 * dot and, in a constructor context, all but classes, which it marks as constructors. An unknown
 * document, no fragment or a bad position gives an empty list.
 */
package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.utils.ConstructorContextUtil;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.TextDocumentPositionParams;

/**
 * Completes the type names the types strategy leaves out: those qualified by a namespace whose
 * types carry no prefix in their names ({@code System.Da} offers {@code Database}), and after
 * {@code new} the classes, as constructors.
 */
@Singleton
public class QualifiedTypesCompletionStrategy implements CompletionStrategy {
    private final Provider<ApexIndex> apexIndexProvider;
    private final ApexDocumentService documentService;
    private final CompletionActivationFactory factory;
    private final ConstructorContextUtil constructorUtil;

    @Inject
    public QualifiedTypesCompletionStrategy(Provider<ApexIndex> apexIndexProvider,
            ApexDocumentService documentService, CompletionActivationFactory factory,
            ConstructorContextUtil constructorUtil) {
        this.apexIndexProvider = apexIndexProvider;
        this.documentService = documentService;
        this.factory = factory;
        this.constructorUtil = constructorUtil;
    }

    @Override
    public List<CompletionItem> provideCompletions(TextDocumentPositionParams params) {
        // A document the document service does not hold gives no completions.
        final Optional<Document> doc = documentService.retrieve(URI.create(params.getTextDocument().getUri()));
        if (doc.isEmpty()) {
            return List.of();
        }
        try {
            // Decides whether the fragment follows new; when it does, fuzzy matches are added and
            // the result is narrowed to classes.
            final boolean constructor = constructorUtil.isConstructorContext(doc.get(), params.getPosition());
            final Optional<String> prefix =
                    factory.createPrefixBasedStrategy(doc.get(), params.getPosition()).getCompletionPrefix();
            return prefix.map(fragment -> complete(fragment, constructor)).orElse(List.of());
        } catch (BadLocationException e) {
            return List.of();
        }
    }

    private List<CompletionItem> complete(String prefix, boolean constructor) {
        final ApexIndex index = apexIndexProvider.get();
        final List<CompletionItem> items = new ArrayList<>();
        // Index reads, including the transformer's calls on type ids, happen under this read lock,
        // which try-with-resources releases before the items are filtered.
        try (IReader ignored = index.getNd().acquireReadLock()) {
            final int dot = prefix.lastIndexOf('.');
            // dot > 0 needs text before the dot, so Da or .Da skips the namespace lookup; for
            // System.Da the namespace is System and the typed name is Da.
            if (dot > 0) {
                final String namespace = prefix.substring(0, dot);
                // Keeps only ids whose namespace equals the typed one, ignoring case, among the
                // ids the index returns.
                final List<ApexTypeId> inNamespace = index.findTypeIdsByNamespace(namespace).stream()
                        .filter(id -> id.getApexNamespace().getString().equalsIgnoreCase(namespace))
                        .collect(Collectors.toList());
                // transform strips the System. qualifier so System.Database becomes Database,
                // which must then start with Da, ignoring case.
                CompletionItemTransformer.transform(prefix, inNamespace).stream()
                        .filter(item -> StringUtils.startsWithIgnoreCase(item.getLabel(), prefix.substring(dot + 1)))
                        .forEach(items::add);
            }
            if (constructor) {
                items.addAll(CompletionItemTransformer.transform(prefix, index.fuzzyFindTypeIds(prefix)));
            }
        }
        final List<CompletionItem> result = new ArrayList<>();
        for (CompletionItem item : items) {
            // A dot left in a label means the typed qualifier did not prefix that name, so it is
            // dropped; with constructor on, interfaces and enums are dropped too.
            if (!item.getLabel().contains(".") && (!constructor || item.getKind() == CompletionItemKind.Class)) {
                item.setKind(constructor ? CompletionItemKind.Constructor : item.getKind());
                result.add(item);
            }
        }
        return result;
    }
}
