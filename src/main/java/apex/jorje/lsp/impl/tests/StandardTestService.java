/*
 * Answers a request for test methods on a background task. The index is read under its read lock,
 * and each test method it has recorded becomes a TestMethod. A TestMethod holds the defining
 * type's Apex name, the method name and an LSP location in the defining type's file.
 */
package apex.jorje.lsp.impl.tests;

import apex.jorje.lsp.api.tests.TestMethod;
import apex.jorje.lsp.api.tests.TestService;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexMethod;
import apex.jorje.lsp.impl.index.node.ApexType;
import apex.jorje.lsp.impl.utils.Locations;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.Location;

/**
 * Lists the test methods the indexer has recorded.
 */
@Singleton
public class StandardTestService implements TestService {
    private final Provider<ApexIndex> apexIndexProvider;

    @Inject
    public StandardTestService(Provider<ApexIndex> apexIndexProvider) {
        this.apexIndexProvider = apexIndexProvider;
    }

    @Override
    public CompletableFuture<List<TestMethod>> getTestMethods() {
        return CompletableFuture.supplyAsync(() -> {
            final ApexIndex apexIndex = apexIndexProvider.get();
            // The lock covers the conversion as well as the query, because toTestMethod still
            // reads type names, files and locations from the index nodes. Try-with-resources
            // releases it on return or on an exception.
            try (IReader ignored = apexIndex.getNd().acquireReadLock()) {
                return apexIndex.getTestMethods().stream().map(StandardTestService::toTestMethod)
                        .collect(Collectors.toList());
            }
        });
    }

    private static TestMethod toTestMethod(ApexMethod method) {
        final ApexType type = method.getDefiningType();
        // The range comes from Locations.Ranges.from. It is 0-based and single-line, and it is as
        // wide as the method's source span.
        return new TestMethod(
                type.getTypeId().getApexName().getString(),
                method.getMethodName().getString(),
                new Location(type.getFile().getFilename().getString(), Locations.Ranges.from(method.getLocation())));
    }
}
