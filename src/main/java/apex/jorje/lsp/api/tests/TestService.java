package apex.jorje.lsp.api.tests;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment;

/**
 * The JSON-RPC delegate for test requests, under the {@code test/} segment.
 */
@JsonSegment("test")
public interface TestService {
    /**
     * {@code test/getTestMethods}: every test method in the index.
     */
    @JsonRequest
    CompletableFuture<List<TestMethod>> getTestMethods();
}
