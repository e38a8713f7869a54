/*
 * Indexes a temporary sfdx project and checks completion, hover, definition and references by
 * calling the server's TextDocumentService directly, in-process. The project holds two related
 * classes, a class with an inner class, and a faux sObject class under .sfdx/tools/sobjects. start
 * builds a server, connects a proxy client that only reacts to doneIndexing, initializes it and
 * blocks until indexing ends; EditingTest reuses it for namespaced projects. Expected answers are
 * Locations built from a URI, a line, a character and a length. Reference lists are sorted before
 * comparison so the server's order does not matter.
 */
package apex.jorje.lsp.impl;

import apex.jorje.data.Locations;
import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.services.ApexLanguageServer;

import com.google.inject.Guice;
import com.google.inject.Stage;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Completion, hover, definition and references through the server on an indexed sfdx project.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NavigationTest {
    private static final String UTIL = "public class AccountUtil {\n    public String label { get; set; }\n"
            + "    public Integer twice(Integer value) {\n        Integer doubled = value * 2;\n"
            + "        return doubled + value;\n    }\n    public AccountUtil next;\n}\n";
    private static final String CALLER = "public class AccountCaller {\n    public Integer run() {\n"
            + "        AccountUtil util = new AccountUtil();\n        util.next.label = 'x';\n"
            + "        return util.twice(2) + util.twice(3);\n    }\n}\n";

    @TempDir
    static Path root;

    private TextDocumentService documents;
    private String util;
    private String caller;
    private String invoice;
    private String outer;

    @BeforeAll
    void indexProject() throws Exception {
        // A static flag set before any server is built; it stays set for the rest of the JVM, and
        // ApexIndexerTest sets it the same way.
        ApexIndex.INITIALIZE_WITH_SYSTEM_DB = false;
        Locations.useIndexFactory();
        Files.writeString(root.resolve("sfdx-project.json"), "{\"packageDirectories\": [{\"path\": \"force-app\"}]}");
        Path classes = Files.createDirectories(root.resolve("force-app/main/default/classes"));
        util = Files.writeString(classes.resolve("AccountUtil.cls"), UTIL).toUri().toString();
        caller = Files.writeString(classes.resolve("AccountCaller.cls"), CALLER).toUri().toString();
        outer = Files.writeString(classes.resolve("Outer.cls"), "public class Outer {\n    public class Inner {}\n"
                + "    public Object make() {\n        return new Outer.Inner();\n    }\n}\n").toUri().toString();
        // Lies outside the package directory, yet definition and references are expected to reach
        // it.
        invoice = Files.writeString(Files.createDirectories(root.resolve(".sfdx/tools/sobjects/customObjects"))
                .resolve("Invoice__c.cls"), "global class Invoice__c {\n    global String Name;\n}\n").toUri().toString();
        // The opened documents below are only sent to this server; the URIs captured here are the
        // files on disk.
        documents = start(root);
    }

    /**
     * A server on the project at root, once its start-up indexing is done.
     */
    static TextDocumentService start(Path root) throws Exception {
        // A latch per call, so each server started here waits for its own indexing.
        CountDownLatch indexed = new CountDownLatch(1);
        ApexLanguageServer server = Guice.createInjector(Stage.DEVELOPMENT, new ApexLanguageServerModule())
                .getInstance(ApexLanguageServer.class);
        // The proxy answers every client call with null; only doneIndexing has an effect. It is
        // connected before initialize so the notification cannot be missed.
        server.connect((ExtendedLanguageClient) Proxy.newProxyInstance(NavigationTest.class.getClassLoader(),
                new Class<?>[] {ExtendedLanguageClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("doneIndexing")) {
                        indexed.countDown();
                    }
                    return null;
                }));
        InitializeParams params = new InitializeParams();
        params.setRootPath(root.toString());
        server.initialize(params).get(1, TimeUnit.MINUTES);
        assertTrue(indexed.await(5, TimeUnit.MINUTES), "indexing never finished");
        return server.getTextDocumentService();
    }

    @Test
    void completionOffersTheTypesStartingWithTheFragment() throws Exception {
        String scratch = open("Scratch.cls", "public class Scratch {\n    Acc\n    System.Da\n    Object o = new Acc\n}\n");
        // Only project classes starting with Acc are expected; labels are sorted with their kind.
        assertEquals(List.of("AccountCaller Class", "AccountUtil Class"), complete(scratch, 1, 7));
        assertTrue(complete(scratch, 2, 13).contains("Database Class"));
        // After new, the same names are offered as constructors.
        assertEquals(List.of("AccountCaller Constructor", "AccountUtil Constructor"), complete(scratch, 3, 22));
    }

    @Test
    void hoverDescribesTheCalledMethod() throws Exception {
        assertEquals("Integer AccountUtil.twice(Integer value)", documents.hover(at(caller, 4, 22))
                .get(1, TimeUnit.MINUTES).getContents().getLeft().get(0).getRight().getValue());
    }

    @Test
    void definitionGoesToMembersInAnotherFileAndToALocal() throws Exception {
        assertEquals(List.of(location(util, 2, 19, 5)), documents.definition(at(caller, 4, 22)).get(1, TimeUnit.MINUTES));
        assertEquals(List.of(location(util, 3, 16, 7)), documents.definition(at(util, 4, 17)).get(1, TimeUnit.MINUTES));
        assertEquals(List.of(location(util, 1, 18, 5)), documents.definition(at(caller, 3, 19)).get(1, TimeUnit.MINUTES));
        // a class declaring no constructor is where its implicit one is
        assertEquals(List.of(location(util, 0, 13, 11)), documents.definition(at(caller, 2, 33)).get(1, TimeUnit.MINUTES));
        // a for-each variable's type, here a faux sObject class
        String loop = open("Loop.cls", "public class Loop {\n    void run(List<Invoice__c> all) {\n"
                + "        for (Invoice__c item : all) {}\n    }\n}\n");
        assertEquals(List.of(location(invoice, 0, 13, 10)), documents.definition(at(loop, 2, 14)).get(1, TimeUnit.MINUTES));
    }

    @Test
    void referencesCoverBothFilesAndHonourIncludeDeclaration() throws Exception {
        // Both calls at 4:20 and 4:36, plus the declaration at 2:19 because includeDeclaration is
        // true.
        assertEquals(List.of(location(caller, 4, 20, 5), location(caller, 4, 36, 5), location(util, 2, 19, 5)),
                sorted(references(caller, 4, 22, true)));
        assertEquals(List.of(location(caller, 4, 20, 5), location(caller, 4, 36, 5)), sorted(references(caller, 4, 22, false)));
        // the local util, not the field after it in util.next.label
        assertEquals(List.of(location(caller, 2, 20, 4), location(caller, 3, 8, 4), location(caller, 4, 15, 4),
                location(caller, 4, 31, 4)), sorted(references(caller, 3, 9, true)));
        // From value at 4:26, the parameter's declaration (2:33) and its two uses are returned;
        // doubled is not included.
        assertEquals(List.of(location(util, 2, 33, 5), location(util, 3, 26, 5), location(util, 4, 25, 5)),
                sorted(references(util, 4, 26, true)));
    }

    @Test
    void anonymousApexAnswersInItsOwnCoordinates() throws Exception {
        String anon = open("run.apex", "Integer count = 1;\nAccountUtil util = new AccountUtil();\ncount = util.twice(count);\n");
        // Positions are in the .apex document's own lines: count is declared at 0:8 and used at
        // 2:19.
        assertEquals(List.of(location(anon, 0, 8, 5)), documents.definition(at(anon, 2, 21)).get(1, TimeUnit.MINUTES));
        // twice called from anonymous Apex resolves into the AccountUtil file.
        assertEquals(List.of(location(util, 2, 19, 5)), documents.definition(at(anon, 2, 14)).get(1, TimeUnit.MINUTES));
        assertEquals(List.of(location(anon, 0, 8, 5), location(anon, 2, 0, 5), location(anon, 2, 19, 5)),
                sorted(references(anon, 2, 2, true)));
    }

    @Test
    void noSymbolAndASettersImplicitParameterGiveAnEmptyHover() throws Exception {
        // 4:10 is inside the keyword return, where there is no symbol.
        assertEquals(List.of(), documents.hover(at(util, 4, 10)).get(1, TimeUnit.MINUTES).getContents().getLeft());
        // the class declares a property, whose setter's parameter has no position
        assertEquals(List.of(), documents.hover(at(util, 0, 0)).get(1, TimeUnit.MINUTES).getContents().getLeft());
        // The same position gives no definition either.
        assertEquals(List.of(), documents.definition(at(util, 0, 0)).get(1, TimeUnit.MINUTES));
    }

    @Test
    void aLocalNamedLikeTheFieldAfterItIsTheLocal() throws Exception {
        String chain = open("Chain.cls", "public class Chain {\n    AccountUtil next;\n    String run(AccountUtil head) {\n"
                + "        AccountUtil next = head.next;\n        return next.next.label;\n    }\n}\n");
        assertEquals("AccountUtil next", documents.hover(at(chain, 4, 16))
                .get(1, TimeUnit.MINUTES).getContents().getLeft().get(0).getRight().getValue());
        assertEquals(List.of(location(chain, 3, 20, 4)), documents.definition(at(chain, 4, 16)).get(1, TimeUnit.MINUTES));
    }

    @Test
    void theOuterTypeOfAQualifiedConstructorCallIsAUseOfIt() throws Exception {
        assertEquals(List.of(location(outer, 0, 13, 5)), documents.definition(at(outer, 3, 20)).get(1, TimeUnit.MINUTES));
        // Without the declaration, the only reference to Outer is that qualifier at 3:19.
        assertEquals(List.of(location(outer, 3, 19, 5)), sorted(references(outer, 0, 14, false)));
    }

    @Test
    void aNamespacedProjectsOwnSObjectIsFoundWithoutItsPrefixFromStartUp(@TempDir Path copy) throws Exception {
        Files.writeString(copy.resolve("sfdx-project.json"),
                "{\"packageDirectories\": [{\"path\": \"force-app\"}], \"namespace\": \"ns\"}");
        // The sObject class carries the ns__ prefix; ThingUser refers to it both as Thing__c and
        // as ns__Thing__c.
        String thing = Files.writeString(Files.createDirectories(copy.resolve(".sfdx/tools/sobjects/customObjects"))
                .resolve("ns__Thing__c.cls"), "global class ns__Thing__c {\n    global Decimal Size__c;\n}\n").toUri().toString();
        String user = Files.writeString(Files.createDirectories(copy.resolve("force-app/main/default/classes"))
                .resolve("ThingUser.cls"), "public class ThingUser {\n    Decimal size(Thing__c t) {\n        return t.Size__c;\n"
                        + "    }\n    Decimal full(ns__Thing__c t) {\n        return t.Size__c;\n    }\n}\n").toUri().toString();
        TextDocumentService namespaced = start(copy);
        // From Size__c at 1:20 in the sObject file, both t.Size__c uses are found, including the
        // one typed with the unprefixed name. The file is never opened, so this comes from
        // start-up indexing.
        assertEquals(List.of(location(user, 2, 17, 7), location(user, 5, 17, 7)),
                sorted(references(namespaced, thing, 1, 20, false)));
        assertEquals("Decimal Size__c", namespaced.hover(at(user, 2, 19))
                .get(1, TimeUnit.MINUTES).getContents().getLeft().get(0).getRight().getValue());
        assertEquals(List.of(location(thing, 1, 19, 7)), namespaced.definition(at(user, 2, 19)).get(1, TimeUnit.MINUTES));
    }

    private String open(String name, String text) {
        // The document is not written to disk; it exists only as an opened document in the server.
        String uri = root.resolve(name).toUri().toString();
        documents.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "apex", 1, text)));
        return uri;
    }

    private List<String> complete(String uri, int line, int character) throws Exception {
        // The answer is read as a CompletionList, and items become "label kind" strings sorted
        // alphabetically.
        return documents.completion(new CompletionParams(new TextDocumentIdentifier(uri), new Position(line, character)))
                .get(1, TimeUnit.MINUTES).getRight().getItems().stream().map(i -> i.getLabel() + " " + i.getKind())
                .sorted().collect(Collectors.toList());
    }

    private List<? extends Location> references(String uri, int line, int character, boolean declaration)
            throws Exception {
        return references(documents, uri, line, character, declaration);
    }

    /**
     * Static, so servers built by start for other projects can be queried too.
     */
    private static List<? extends Location> references(TextDocumentService documents, String uri, int line,
            int character, boolean declaration) throws Exception {
        ReferenceParams params = new ReferenceParams(new ReferenceContext(declaration));
        params.setTextDocument(new TextDocumentIdentifier(uri));
        params.setPosition(new Position(line, character));
        return documents.references(params).get(1, TimeUnit.MINUTES);
    }

    private static List<Location> sorted(List<? extends Location> locations) {
        // Sorted by URI string, then start line, then start character.
        return locations.stream().sorted(Comparator.comparing((Location l) -> l.getUri())
                .thenComparing(l -> l.getRange().getStart().getLine())
                .thenComparing(l -> l.getRange().getStart().getCharacter())).collect(Collectors.toList());
    }

    private static TextDocumentPositionParams at(String uri, int line, int character) {
        return new TextDocumentPositionParams(new TextDocumentIdentifier(uri), new Position(line, character));
    }

    private static Location location(String uri, int line, int character, int length) {
        // A single-line range that starts at character and covers length characters.
        return new Location(uri, new Range(new Position(line, character), new Position(line, character + length)));
    }
}
