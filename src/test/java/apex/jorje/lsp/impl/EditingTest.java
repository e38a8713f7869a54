/*
 * Writes a small sfdx project into a temporary folder and runs a real language server against it,
 * with an LSP4J client launcher on the other end of two NIO pipes, so every request and answer
 * passes through JSON-RPC. Setup waits for initialize and then for the client's doneIndexing
 * notification. After that, all tests share one TextDocumentService and one diagnostics queue,
 * because the instance lives for the whole class. Helpers write or open files, send rename,
 * codeAction and codeLens requests, and flatten the answers into sorted "line:character text"
 * strings. Expected edits can then be compared as plain strings, or as maps keyed by file name.
 */
package apex.jorje.lsp.impl;

import apex.jorje.data.Locations;
import apex.jorje.lsp.ApexLanguageServerLauncher;
import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.impl.services.ApexLanguageServer;

import com.google.inject.Guice;
import com.google.inject.Stage;

import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rename, code actions and code lenses through a real server on a temporary sfdx project.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EditingTest {
    private static final String GREETER = "public class Greeter {\n    public Integer count = 0;\n"
            + "    public String greet(String name) {\n        String prefix = 'Hello ';\n"
            + "        count = count + 1;\n        return prefix + name;\n    }\n}\n";
    private static final String CALLER = "public class Caller {\n    public String run() {\n"
            + "        Greeter greeter = new Greeter();\n        greeter.count = 2;\n"
            + "        return greeter.greet('x');\n    }\n}\n";

    /**
     * A static temporary folder, created once and shared by every test in the class.
     */
    @TempDir
    static Path root;
    /**
     * Set by startServer; uri and write resolve names against it, so they only work after setup.
     */
    static Path classes;

    /**
     * Counted down by the client's doneIndexing callback; startServer blocks on it until start-up
     * indexing ends.
     */
    private final CountDownLatch doneIndexing = new CountDownLatch(1);
    /**
     * Collects every publishDiagnostics for every URI, in arrival order. nextDiagnostics throws
     * away entries for other URIs while it looks for the one it wants.
     */
    private final BlockingQueue<PublishDiagnosticsParams> diagnostics = new LinkedBlockingQueue<>();
    private TextDocumentService documents;

    @BeforeAll
    void startServer() throws Exception {
        // Declares force-app as the only package directory, and the classes are written beneath
        // it.
        Files.writeString(root.resolve("sfdx-project.json"), "{\"packageDirectories\": [{\"path\": \"force-app\"}]}");
        classes = Files.createDirectories(root.resolve("force-app/main/default/classes"));
        write("Greeter.cls", GREETER);
        write("Caller.cls", CALLER);
        // An interface, so that renaming the class Greeter to Named clashes with a type of a
        // different kind.
        write("Named.cls", "public interface Named {}\n");
        // Pipe channels, unlike piped streams, outlive the threads that wrote to them.
        Pipe toServer = Pipe.open();
        // One pipe per direction: the server reads toServer.source and writes toClient.sink, and
        // the client launcher uses the opposite ends.
        Pipe toClient = Pipe.open();
        Locations.useIndexFactory();
        // startListening runs the server's message loop on a background thread; the returned
        // future is not awaited.
        ApexLanguageServerLauncher.launch(Guice.createInjector(Stage.DEVELOPMENT, new ApexLanguageServerModule())
                .getInstance(ApexLanguageServer.class), Channels.newInputStream(toServer.source()),
                Channels.newOutputStream(toClient.sink())).startListening();
        // Only doneIndexing and publishDiagnostics feed test state; every other client callback is
        // ignored.
        ExtendedLanguageClient client = new ExtendedLanguageClient() {
            public void doneIndexing() { doneIndexing.countDown(); }
            public void publishDiagnostics(PublishDiagnosticsParams params) { diagnostics.add(params); }
            public void telemetryEvent(Object event) { }
            public void showMessage(MessageParams params) { }
            public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams params) { return null; }
            public void logMessage(MessageParams params) { }
        };
        Launcher<LanguageServer> launcher = Launcher.createLauncher(client, LanguageServer.class,
                Channels.newInputStream(toClient.source()), Channels.newOutputStream(toServer.sink()));
        launcher.startListening();
        InitializeParams params = new InitializeParams();
        params.setRootPath(root.toString());
        // Initialize may take up to a minute, but indexing finishes later and is signalled
        // separately, so the five-minute latch wait below is what makes the index ready for the
        // tests.
        launcher.getRemoteProxy().initialize(params).get(1, TimeUnit.MINUTES);
        documents = launcher.getRemoteProxy().getTextDocumentService();
        assertTrue(doneIndexing.await(5, TimeUnit.MINUTES));
    }

    @Test
    void renamesAClassAndItsFileFromAnotherFile() throws Exception {
        List<Either<TextDocumentEdit, ResourceOperation>> changes = rename(CALLER, "Greeter greeter", "Welcomer");
        assertEquals(Map.of("Greeter.cls", "0:13 Welcomer", "Caller.cls", "2:30 Welcomer, 2:8 Welcomer"), edits(changes));
        // Entries 2 and 3 of the document changes must be the renames of the .cls file and of its
        // -meta.xml file. The edits are only compared and never applied, so Greeter keeps its name
        // for the other tests.
        assertEquals(List.of(uri("Welcomer.cls"), uri("Greeter.cls-meta.xml")), List.of(
                ((RenameFile) changes.get(2).getRight()).getNewUri(), ((RenameFile) changes.get(3).getRight()).getOldUri()));
    }

    @Test
    void renamesAMethodFromACallAndAFieldQualifiedWhereALocalWouldHideIt() throws Exception {
        assertEquals(Map.of("Greeter.cls", "2:18 salute", "Caller.cls", "4:23 salute"),
                edits(rename(CALLER, "greet('x')", "salute")));
        assertEquals(Map.of("Greeter.cls", "1:19 prefix, 4:16 this.prefix, 4:8 this.prefix", "Caller.cls", "3:16 prefix"),
                edits(rename(CALLER, "count = 2", "prefix")));
    }

    @Test
    void renamesALocalAndRefusesAnInvalidOrConflictingName() throws Exception {
        // Renames the local prefix at its declaration (3:15) and at its only use (5:15).
        assertEquals(Map.of("Greeter.cls", "3:15 greeting, 5:15 greeting"), edits(rename(GREETER, "prefix =", "greeting")));
        // An identifier cannot start with a digit; only the start of the message is checked.
        assertTrue(refusal(GREETER, "prefix =", "2nd").startsWith("Invalid identifier: 2nd"));
        // name is already the method's parameter, so the local cannot take it.
        assertEquals("Duplicate variable: name", refusal(GREETER, "prefix =", "name"));
        // The marker lands on String, a system type, which the server refuses to rename.
        assertEquals("This symbol cannot be renamed", refusal(CALLER, "String run", "Text"));
    }

    @Test
    void aCallToAMissingMethodIsFixedWithAStub() throws Exception {
        // compute is called but never declared, so the server is expected to publish an
        // Information diagnostic for it rather than an error.
        String text = "public class Missing {\n    public void run() {\n        Integer total = compute(1, 'a');\n    }\n}\n";
        String uri = open("Missing.cls", text);
        Diagnostic hint = nextDiagnostics(uri).get(0);
        assertEquals(DiagnosticSeverity.Information, hint.getSeverity());
        CodeAction fix = codeActions(uri, hint.getRange(), List.of(hint)).get(0);
        // The stub's parameter types come from the arguments (1 gives Integer, 'a' gives String),
        // and its return type comes from the Integer local being assigned.
        assertEquals("Create method private Integer compute(Integer param1, String param2) in Missing", fix.getTitle());
        TextEdit stub = fix.getEdit().getChanges().get(uri).get(0);
        // The stub is inserted at 4:0, the start of the line holding the class's closing brace.
        assertEquals("4:0 \n    private Integer compute(Integer param1, String param2) {\n        return null;\n    }\n",
                describe(List.of(stub)));
        // Applies the stub by hand, just before the last '}', and sends the whole result as
        // version 2. A file that now compiles must get an empty diagnostics list.
        String fixed = text.substring(0, text.lastIndexOf('}')) + stub.getNewText() + "}\n";
        documents.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, 2),
                List.of(new TextDocumentContentChangeEvent(fixed))));
        // nextDiagnostics returns null after a minute without a publication, so a missing answer
        // fails this assertion instead of hanging.
        assertEquals(List.of(), nextDiagnostics(uri));
    }

    @Test
    void anExpressionIsExtractedIntoALocalButNotAPartOfOne() throws Exception {
        String text = "public class Extract {\n    Integer value = 1;\n    Integer run(Integer a) {\n"
                + "        return a * (a + 2) + 1;\n    }\n}\n";
        String uri = open("Extract.cls", text);
        // The range runs from the start of "a * (" to two characters past the start of "2)", so it
        // covers "a * (a + 2)", the left operand of "+ 1".
        CodeAction extract = codeActions(uri, new Range(pos(text, "a * (", 0), pos(text, "2)", 2)), List.of()).get(0);
        assertEquals(CodeActionKind.RefactorExtract, extract.getKind());
        // The class already has a field named value, and the proposed local is value1. It is
        // declared at 3:8, before the return statement, and the selection at 3:15 is replaced by
        // the new name.
        assertEquals("3:15 value1, 3:8 Integer value1 = a * (a + 2);\n        ", describe(extract.getEdit().getChanges().get(uri)));
        // "(a + 2) + 1" is not a single subexpression of a * (a + 2) + 1, so no action may be
        // offered.
        assertEquals(List.of(), codeActions(uri, new Range(pos(text, "(a + 2)", 0), pos(text, "+ 1;", 3)), List.of()));
    }

    @Test
    void lensesRunATestClassItsMethodsAndAnAnonymousDocument() throws Exception {
        // The test class is only written to disk, never opened; lenses are asked for by URI.
        String test = write("GreeterTest.cls", "@isTest\nprivate class GreeterTest {\n    @isTest\n"
                + "    static void greets() {\n        System.assertEquals(1, 1);\n    }\n}\n");
        assertEquals(List.of("3 Run Test [\"GreeterTest.greets\"]", "3 Debug Test [\"GreeterTest.greets\"]",
                "1 Run All Tests [\"GreeterTest\"]", "1 Debug All Tests [\"GreeterTest\"]"), lenses(test));
        assertEquals(List.of("0 Execute []", "0 Debug []"), lenses(open("hello.apex", "Integer i = 1;")));
    }

    @Test
    void aFieldRenamedToALoopVariableIsQualifiedInTheLoopHeaderToo() throws Exception {
        String text = "public class Looper {\n    Integer limitValue = 3;\n    Integer run() {\n        Integer total = 0;\n"
                + "        for (Integer i = 0; i < limitValue; i++) {\n            total = total + limitValue;\n        }\n"
                + "        return total;\n    }\n}\n";
        documents.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(open("Looper.cls", text), 2),
                List.of(new TextDocumentContentChangeEvent(text))));
        // The loop header declares i, so the uses of the field in the condition (4:32) and in the
        // body (5:28) become this.i. The field declaration at 1:12 stays bare.
        assertEquals(Map.of("Looper.cls", "1:12 i, 4:32 this.i, 5:28 this.i"), edits(rename(text, "limitValue =", "i")));
    }

    @Test
    void aTypeRenameClashesWithATypeOfAnotherKindButNotWithItself() throws Exception {
        // Named exists as an interface, so the class cannot take that name.
        assertEquals("A type named Named already exists", refusal(GREETER, "Greeter", "Named"));
        // Apex type names are case-insensitive, so "greeter" matches Greeter itself and is not
        // reported as a clash.
        assertEquals(Map.of("Greeter.cls", "0:13 greeter", "Caller.cls", "2:30 greeter, 2:8 greeter"),
                edits(rename(GREETER, "Greeter", "greeter")));
    }

    @Test
    void theQuickFixIsOfferedWhenSemanticErrorsAreReportedToo() throws Exception {
        // Set before the file is opened so the server reports semantic errors, and cleared in
        // finally so later tests in the same JVM are unaffected.
        System.setProperty("apex-lsp.reportSemanticErrors", "true");
        try {
            String uri = open("Unknown.cls", "public class Unknown {\n    void run() {\n        helper();\n    }\n}\n");
            // With semantic errors on, other diagnostics may come too, so the Information hint is
            // picked out by severity.
            Diagnostic hint = nextDiagnostics(uri).stream()
                    .filter(d -> d.getSeverity() == DiagnosticSeverity.Information).findFirst().orElseThrow();
            assertEquals("Create method private void helper() in Unknown",
                    codeActions(uri, hint.getRange(), List.of(hint)).get(0).getTitle());
        } finally {
            System.clearProperty("apex-lsp.reportSemanticErrors");
        }
    }

    @Test
    void codeActionsInANamespacedProjectCompileTheEditedCopyInItsNamespace(@TempDir Path copy) throws Exception {
        // A separate project with namespace ns, served in-process by NavigationTest.start rather
        // than over pipes.
        Files.writeString(copy.resolve("sfdx-project.json"),
                "{\"packageDirectories\": [{\"path\": \"force-app\"}], \"namespace\": \"ns\"}");
        Path folder = Files.createDirectories(copy.resolve("force-app/main/default/classes"));
        Files.writeString(folder.resolve("Counter.cls"), "public class Counter {\n    public Integer add(Integer n) {\n"
                + "        return n;\n    }\n}\n");
        String text = "public class Tally {\n    Integer run(Counter c) {\n        Integer total = c.add(1 + 2);\n"
                + "        remember(total);\n        return total;\n    }\n}\n";
        String uri = Files.writeString(folder.resolve("Tally.cls"), text).toUri().toString();
        TextDocumentService namespaced = NavigationTest.start(copy);
        // The diagnostic is built by hand in the form the quick fix reads: the method with its
        // argument types, and the namespaced class ns.Tally.
        Diagnostic hint = new Diagnostic(new Range(pos(text, "remember", 0), pos(text, "remember", 8)),
                "Method does not exist or incorrect signature: remember(Integer) from the type ns.Tally",
                DiagnosticSeverity.Information, null);
        // The action title names the class with its namespace prefix.
        assertEquals("Create method private void remember(Integer param1) in ns.Tally",
                codeActions(namespaced, uri, hint.getRange(), List.of(hint)).get(0).getTitle());
        // c.add resolves Counter from the same namespaced project; the extracted local here is
        // named plain value.
        assertEquals("Extract to local variable value", codeActions(namespaced, uri,
                new Range(pos(text, "1 + 2", 0), pos(text, "1 + 2", 5)), List.of()).get(0).getTitle());
    }

    private static String uri(String name) {
        return classes.resolve(name).toUri().toString();
    }

    private static String write(String name, String text) throws Exception {
        // Overwrites any existing file and returns its file URI.
        return Files.writeString(classes.resolve(name), text).toUri().toString();
    }

    private String open(String name, String text) throws Exception {
        String uri = write(name, text);
        // The server gets version 1 with the same text that was just written to disk.
        documents.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "apex", 1, text)));
        return uri;
    }

    // The source names its class, whose file is renamed in.
    private List<Either<TextDocumentEdit, ResourceOperation>> rename(String text, String marker, String newName)
            throws Exception {
        // split(" ")[2] is the third space-separated word, e.g. "Greeter" in "public class Greeter
        // {", so the request goes to Greeter.cls. The position is the start of the marker's first
        // occurrence.
        return documents.rename(new RenameParams(new TextDocumentIdentifier(uri(text.split(" ")[2] + ".cls")),
                pos(text, marker, 0), newName)).get(1, TimeUnit.MINUTES).getDocumentChanges();
    }

    // A refusal is a JSON-RPC error with the handler's message.
    private String refusal(String text, String marker, String newName) {
        // If the rename succeeds, assertThrows fails the test.
        return assertThrows(ExecutionException.class, () -> rename(text, marker, newName)).getCause().getMessage();
    }

    private static Map<String, String> edits(List<Either<TextDocumentEdit, ResourceOperation>> changes) {
        // Resource operations have no left side and are dropped. Each text edit is keyed by its
        // file name after the last '/'; toMap throws if two edits name the same file.
        return changes.stream().map(Either::getLeft).filter(Objects::nonNull).collect(Collectors.toMap(
                edit -> edit.getTextDocument().getUri().replaceAll(".*/", ""), edit -> describe(edit.getEdits())));
    }

    private static String describe(List<TextEdit> edits) {
        // Sorting is by string, so "2:30" sorts before "2:8" and "4:16" before "4:8", as the
        // expected values show.
        return edits.stream().map(e -> e.getRange().getStart().getLine() + ":" + e.getRange().getStart().getCharacter()
                + " " + e.getNewText()).sorted().collect(Collectors.joining(", "));
    }

    private List<CodeAction> codeActions(String uri, Range range, List<Diagnostic> context) throws Exception {
        return codeActions(documents, uri, range, context);
    }

    private static List<CodeAction> codeActions(TextDocumentService documents, String uri, Range range,
            List<Diagnostic> context) throws Exception {
        // Every result is read as a CodeAction; a Command result would become null in the list.
        return documents.codeAction(new CodeActionParams(new TextDocumentIdentifier(uri), range,
                new CodeActionContext(context))).get(1, TimeUnit.MINUTES).stream().map(Either::getRight)
                .collect(Collectors.toList());
    }

    private List<String> lenses(String uri) throws Exception {
        // Each lens becomes its start line, title and argument list. The arguments travel through
        // JSON-RPC and print quoted, as in ["GreeterTest"].
        return documents.codeLens(new CodeLensParams(new TextDocumentIdentifier(uri))).get(1, TimeUnit.MINUTES)
                .stream().map(lens -> lens.getRange().getStart().getLine() + " " + lens.getCommand().getTitle() + " "
                        + lens.getCommand().getArguments()).collect(Collectors.toList());
    }

    private static Position pos(String text, String marker, int delta) {
        String before = text.substring(0, text.indexOf(marker) + delta);
        return new Position((int) before.chars().filter(c -> c == '\n').count(), before.length() - before.lastIndexOf('\n') - 1);
    }

    private List<Diagnostic> nextDiagnostics(String uri) throws InterruptedException {
        PublishDiagnosticsParams params;
        do {
            // Each poll waits up to a minute; publications for other URIs are discarded until one
            // for uri arrives.
            params = diagnostics.poll(1, TimeUnit.MINUTES);
        } while (params != null && !params.getUri().equals(uri));
        return params == null ? null : params.getDiagnostics();
    }
}
