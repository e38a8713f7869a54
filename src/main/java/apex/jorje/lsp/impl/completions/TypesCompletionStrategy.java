package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.utils.ConstructorContextUtil;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Completion strategy for type lookups
 */
@Singleton
public class TypesCompletionStrategy implements CompletionStrategy {

    private static final Logger logger = LoggerFactory.getLogger(TypesCompletionStrategy.class);

    private final Provider<ApexIndex> apexIndexProvider;

    private final ApexDocumentService documentService;

    private final CompletionActivationFactory factory;

    private final ConstructorContextUtil constructorUtil;

    @Inject
    public TypesCompletionStrategy(
            Provider<ApexIndex> apexIndexProvider,
            ApexDocumentService documentService,
            CompletionActivationFactory factory,
            ConstructorContextUtil constructorUtil) {
        this.apexIndexProvider = apexIndexProvider;
        this.documentService = documentService;
        this.factory = factory;
        this.constructorUtil = constructorUtil;
    }

    @Override
    public List<CompletionItem> provideCompletions(TextDocumentPositionParams params) {
        Optional<Document> optDoc = documentService.retrieve(
                URI.create(params.getTextDocument().getUri())
        );

        List<CompletionItem> items = Lists.newArrayList();

        optDoc.ifPresent(
                doc -> {
                    try {

                        // Inside a constructor context another strategy provides completions, so
                        // this one adds nothing.
                        if (!constructorUtil.isConstructorContext(doc, params.getPosition())) {

                            PrefixCompletionActivationStrategy strategy = factory.createPrefixBasedStrategy(doc, params.getPosition());

                            // searching for types

                            strategy.getCompletionPrefix().ifPresent(
                                    (prefix) -> {
                                        // look for the provided prefix
                                        items.addAll(getSystemTypeCompletionItems(prefix));

                                        // look for the provided prefix with the System namespace instead
                                        items.addAll(getSystemTypeCompletionItems("System." + prefix));
                                    }
                            );
                        }
                    } catch (BadLocationException ble) {
                        // A bad position is only logged; the request still returns whatever items
                        // were gathered, possibly none.
                        logger.error("Encountered a bad location while providing completion", ble);
                    }
                }
        );

        return CompletionItemTransformer.dedup(items);
    }

    /**
     * Holds the index read lock for the whole search and drops it when the try block ends, even on
     * an exception.
     */
    private List<CompletionItem> getSystemTypeCompletionItems(String fullPrefix) {
        final ApexIndex apexIndex = apexIndexProvider.get();

        try(IReader ignored = apexIndex.getNd().acquireReadLock()) {
            List<ApexTypeId> typeIds = apexIndex.fuzzyFindTypeIds(fullPrefix).stream()
                    // filter out anything that begins with "System." unless the prefix also begins with it
                    .filter(id -> !StringUtils.startsWithIgnoreCase(id.getApexName().getString(), "System.") || StringUtils.startsWithIgnoreCase(fullPrefix, "System."))
                    .collect(Collectors.toList());

            return CompletionItemTransformer.transform(fullPrefix, typeIds)
                    //completion should never include a namespace prefix
                    .stream()
                    .filter(item -> !StringUtils.contains(item.getLabel(), "."))
                    .collect(Collectors.toList());
        }
    }
}
