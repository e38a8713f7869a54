/*
 * End-to-end check of the Apex language server. startServer writes an sfdx project holding one
 * test class, connects a real server and an LSP4J client launcher through two NIO pipes, and sends
 * initialize. The ordered tests share that one server: capabilities and the indexing-done
 * notification first, then diagnostics for a broken file, then symbols and listed test methods for
 * the sample class, and shutdown last. The inner Client receives server notifications and hands
 * them to the test thread through a latch for indexing and a queue for diagnostics.
 */
package apex.jorje.lsp;

import apex.jorje.data.Locations;
import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.api.tests.TestMethod;
import apex.jorje.lsp.api.tests.TestService;
import apex.jorje.lsp.impl.ApexLanguageServerModule;
import apex.jorje.lsp.impl.services.ApexLanguageServer;

import com.google.gson.GsonBuilder;
import com.google.inject.Guice;
import com.google.inject.Stage;

import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.services.JsonDelegate;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Plays the client of a real server over piped streams, on a temporary sfdx project.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApexLanguageServerTest {
    private static final String SAMPLE_TEST = "@isTest\nprivate class SampleTest {\n    private Integer count;\n"
            + "    public String label { get; set; }\n    public SampleTest() {}\n"
            + "    @isTest\n    static void addsUp() {\n        System.assertEquals(2, 1 + 1);\n    }\n}\n";

    /** The server as the client sees it, with the test delegate. */
    interface TestServer extends LanguageServer {
        @JsonDelegate
        TestService getTestService();
    }

    /**
     * Static, so JUnit creates one directory shared by every test of the class.
     */
    @TempDir
    static Path root;

    /**
     * Counted down by the client's doneIndexing notification; the first test waits on it.
     */
    private final CountDownLatch doneIndexing = new CountDownLatch(1);
    /**
     * Every diagnostics notification is queued in arrival order, whatever its file;
     * nextDiagnostics drops those for other files.
     */
    private final BlockingQueue<PublishDiagnosticsParams> diagnostics = new LinkedBlockingQueue<>();
    private TestServer server;
    private InitializeResult initializeResult;
    private String sampleUri;

    @BeforeAll
    void startServer() throws Exception {
        // The project names force-app as its package directory, and the sample class is placed
        // under force-app/main/default/classes inside it.
        Files.writeString(root.resolve("sfdx-project.json"), "{\"packageDirectories\": [{\"path\": \"force-app\"}]}");
        Path classes = Files.createDirectories(root.resolve("force-app/main/default/classes"));
        // The file URI used by the symbol request, which the listed test method's location must
        // also equal.
        sampleUri = Files.writeString(classes.resolve("SampleTest.cls"), SAMPLE_TEST).toUri().toString();

        // java.io's piped streams fail once a thread that wrote to them ends; these pipes do not.
        Pipe toServer = Pipe.open();
        // Each pipe is one-way: the server reads what the client writes into toServer and answers
        // into toClient.
        Pipe toClient = Pipe.open();
        // Switched before the server is built, so locations created during the server's work come
        // from the index factory.
        Locations.useIndexFactory();
        // The DEVELOPMENT stage lets Guice create singletons lazily instead of all at injector
        // creation.
        ApexLanguageServer apexServer = Guice.createInjector(Stage.DEVELOPMENT, new ApexLanguageServerModule())
                .getInstance(ApexLanguageServer.class);
        // startListening reads messages on a background thread, so setup carries on to build the
        // client.
        ApexLanguageServerLauncher.launch(apexServer, Channels.newInputStream(toServer.source()),
                Channels.newOutputStream(toClient.sink())).startListening();
        // Nulls are sent, as an editor may send them in the initialization options.
        Launcher<TestServer> client = new Launcher.Builder<TestServer>().setLocalService(new Client())
                .setRemoteInterface(TestServer.class).setInput(Channels.newInputStream(toClient.source()))
                .setOutput(Channels.newOutputStream(toServer.sink())).configureGson(GsonBuilder::serializeNulls).create();
        client.startListening();
        // The proxy turns each TestServer call into a JSON-RPC request whose answer comes back as
        // a future.
        server = client.getRemoteProxy();

        InitializeParams params = new InitializeParams();
        params.setRootPath(root.toString());
        params.setRootUri(root.toUri().toString());
        // serializeNulls makes the null value actually appear in the initialize message, so
        // initialize must cope with it.
        params.setInitializationOptions(Collections.singletonMap("enableEmbeddedSoqlCompletion", null));
        // Blocking here means every test starts after initialize has answered. Like every wait in
        // these tests it is bounded, so a hung server fails the test instead of stalling it.
        initializeResult = server.initialize(params).get(1, TimeUnit.MINUTES);
    }

    @Test
    @Order(1)
    void initializeAdvertisesTheCapabilitiesAndIndexingFinishes() throws Exception {
        ServerCapabilities capabilities = initializeResult.getCapabilities();
        // Full sync is why the diagnostics test sends the whole new text in its change, with no
        // range.
        assertEquals(TextDocumentSyncKind.Full, capabilities.getTextDocumentSync().getLeft());
        assertEquals(List.of("."), capabilities.getCompletionProvider().getTriggerCharacters());
        assertEquals(List.of("quickfix", "refactor.extract"),
                capabilities.getCodeActionProvider().getRight().getCodeActionKinds());
        assertTrue(capabilities.getDocumentSymbolProvider() && capabilities.getHoverProvider()
                && capabilities.getRenameProvider().getLeft() && capabilities.getReferencesProvider());
        // Indexing finishes after initialize and is reported through doneIndexing. The test-method
        // listing, which runs later in the order, depends on this wait having passed.
        assertTrue(doneIndexing.await(5, TimeUnit.MINUTES), "indexer/doneIndexing never arrived");
    }

    @Test
    @Order(2)
    void aSyntaxErrorIsPublishedAndItsFixClearsIt() throws Exception {
        String uri = root.resolve("force-app/main/default/classes/Broken.cls").toUri().toString();
        // Broken.cls is only opened in the server and never written to disk.
        server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(
                new TextDocumentItem(uri, "apex", 1, "public class Broken {\n    Integer x = ;\n}\n")));
        List<Diagnostic> published = nextDiagnostics(uri);
        assertEquals(1, published.size());
        assertEquals(DiagnosticSeverity.Error, published.get(0).getSeverity());
        assertEquals(new Range(new Position(1, 16), new Position(1, 17)), published.get(0).getRange());

        // Version 2 carries the whole fixed text. The server must then publish an empty list for
        // the same URI.
        server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(
                new VersionedTextDocumentIdentifier(uri, 2),
                List.of(new TextDocumentContentChangeEvent("public class Broken {\n    Integer x = 1;\n}\n"))));
        assertEquals(List.of(), nextDiagnostics(uri));
    }

    @Test
    @Order(3)
    void documentSymbolsListTheClassAndItsMembers() throws Exception {
        // Each result is read from the left side of the Either as a SymbolInformation, which
        // carries a container name and a location whose range starts on a zero-based line.
        List<String> symbols = server.getTextDocumentService()
                .documentSymbol(new DocumentSymbolParams(new TextDocumentIdentifier(sampleUri)))
                .get(1, TimeUnit.MINUTES).stream().map(Either::getLeft)
                .map(s -> s.getKind() + " " + s.getName() + " in " + s.getContainerName() + " at "
                        + s.getLocation().getRange().getStart().getLine())
                .collect(Collectors.toList());
        // The class has no container, so its container name prints as "null".
        assertEquals(List.of("Class SampleTest in null at 1", "Field count in SampleTest at 2",
                "Property label in SampleTest at 3", "Constructor SampleTest() in SampleTest at 4",
                "Method addsUp() in SampleTest at 6"), symbols);
    }

    @Test
    @Order(4)
    void theIndexedTestMethodsAreListed() throws Exception {
        // The filter picks SampleTest out of whatever test classes the server has indexed.
        List<TestMethod> methods = server.getTestService().getTestMethods().get(1, TimeUnit.MINUTES);
        TestMethod method = methods.stream().filter(m -> m.getClassName().equals("SampleTest")).findFirst()
                .orElseThrow();
        assertEquals("addsUp", method.getMethodName());
        assertEquals(sampleUri, method.getLocation().getUri());
        assertEquals(new Position(6, 16), method.getLocation().getRange().getStart());
    }

    @Test
    @Order(5)
    void shutdownAnswers() throws Exception {
        // Placed last in the order because the server is shutting down after this request.
        assertNotNull(server.shutdown().get(1, TimeUnit.MINUTES));
    }

    private List<Diagnostic> nextDiagnostics(String uri) throws InterruptedException {
        while (true) {
            // Waits up to a minute per notification; a timeout returns null, and assertNotNull
            // then fails the test.
            PublishDiagnosticsParams params = diagnostics.poll(1, TimeUnit.MINUTES);
            assertNotNull(params, "no diagnostics for " + uri);
            // Notifications for other URIs are dropped, so the first one for this URI is returned.
            if (params.getUri().equals(uri)) {
                return params.getDiagnostics();
            }
        }
    }

    private class Client implements ExtendedLanguageClient {
        @Override
        public void doneIndexing() {
            // Runs on the client's listener thread; the latch carries the signal to the test
            // thread waiting in the first test.
            doneIndexing.countDown();
        }

        @Override
        public void publishDiagnostics(PublishDiagnosticsParams params) {
            diagnostics.add(params);
        }

        /**
         * Telemetry, shown messages and log messages are ignored.
         */
        @Override
        public void telemetryEvent(Object object) {
        }

        @Override
        public void showMessage(MessageParams params) {
        }

        @Override
        public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams params) {
            // Every request is answered at once with no chosen action, so the server does not wait
            // on a user.
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void logMessage(MessageParams params) {
        }
    }
}
