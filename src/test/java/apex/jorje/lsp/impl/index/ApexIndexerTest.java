/*
 * Builds a temporary sfdx project and starts the prelude service from a Guice injector with no
 * client connected, so start-up indexing fills ApexIndex. The project holds classes, a test class,
 * a trigger, an sObject class under .sfdx/tools/sobjects and an installed-package class. Tests
 * read the index only under its read lock, compile single documents against it through
 * ApexCompilerService, and ask DBBackedReferenceProvider for references. They also drive
 * ApexIndexer directly (insertTypeInfo, didChangeWatchedFiles with runOne, startUp,
 * handleDidChange) to check how the index follows file changes. One injector and index serve every
 * test, so files written by one test stay on disk for those after it; the indexer is stopped once
 * all tests end.
 */
package apex.jorje.lsp.impl.index;

import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.ApexLanguageServerModule;
import apex.jorje.lsp.impl.document.StandardDocument;
import apex.jorje.lsp.impl.index.node.ApexMethod;
import apex.jorje.lsp.impl.index.node.ApexType;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.index.symbol.VirtualStandardTypeInfo;
import apex.jorje.lsp.impl.references.DBBackedReferenceProvider;
import apex.jorje.lsp.impl.services.ApexLanguageServer;
import apex.jorje.lsp.impl.services.ApexPreludeManagedService;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.method.MethodInfo;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Stage;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Start-up indexing of a temporary sfdx project, then binding against the index and its upkeep.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ApexIndexerTest {
    @TempDir
    static Path root;

    private Injector injector;
    private ApexIndex index;
    private Path caller;

    @BeforeAll
    void indexProject() throws Exception {
        // A static flag set before the injector builds anything; it stays set for the rest of the
        // JVM.
        ApexIndex.INITIALIZE_WITH_SYSTEM_DB = false;
        Files.writeString(root.resolve("sfdx-project.json"), "{\"packageDirectories\": [{\"path\": \"force-app\"}]}");
        // Classes sit under force-app/main/classes, not main/default, and are still expected to be
        // indexed.
        Path classes = Files.createDirectories(root.resolve("force-app/main/classes"));
        Files.writeString(classes.resolve("Util.cls"), "public class Util {\n    public Integer count;\n"
                + "    public static Integer twice(Integer value) { return value * 2; }\n}\n");
        caller = Files.writeString(classes.resolve("Caller.cls"),
                "public class Caller {\n    public Integer run() { return Util.twice(2); }\n}\n");
        Files.writeString(classes.resolve("UtilTest.cls"), "@IsTest\nprivate class UtilTest {\n"
                + "    @IsTest static void twiceDoubles() { System.assertEquals(4, Util.twice(2)); }\n}\n");
        Files.writeString(Files.createDirectories(root.resolve("force-app/main/triggers")).resolve("FooTrigger.trigger"),
                "trigger FooTrigger on Foo__c (before insert) {\n    Util.twice(1);\n}\n");
        Files.writeString(Files.createDirectories(root.resolve(".sfdx/tools/sobjects/customObjects")).resolve("Foo__c.cls"),
                "global class Foo__c {\n    global Id Id;\n    global String Name;\n    global Decimal Amount__c;\n"
                        + "    global Boolean Active__c;\n    global List<Foo__c> Children__r;\n}\n");
        Path installed = Files.createDirectories(root.resolve(".sfdx/tools/installed-packages/pkg/classes"));
        // The empty installed-package.json beside the package's classes folder goes with PkgUtil,
        // which startUpIndexes expects to find.
        Files.writeString(installed.resolveSibling("installed-package.json"), "");
        Files.writeString(installed.resolve("PkgUtil.cls"), "global class PkgUtil {}\n");

        injector = Guice.createInjector(Stage.DEVELOPMENT, new ApexLanguageServerModule());
        // The root path must be set before the prelude service starts, or indexing would not know
        // the project.
        injector.getInstance(ApexLanguageServer.class).get().setRootPath(root.toString());
        // awaitRunning blocks until the service is running; the tests then read the index without
        // waiting further.
        injector.getInstance(ApexPreludeManagedService.class).startAsync().awaitRunning();
        index = injector.getInstance(ApexIndex.class);
    }

    @AfterAll
    void stopIndexer() {
        // Stops the indexer service and waits for it to terminate before the temporary folder is
        // removed.
        injector.getInstance(ApexIndexer.class).stopAsync().awaitTerminated();
    }

    private <T> T read(Supplier<T> reader) {
        // The lock is released by try-with-resources even if reader throws. Every access to index
        // nodes happens inside such a call, including nodes fetched in an earlier one.
        try (IReader ignored = index.getNd().acquireReadLock()) {
            return reader.get();
        }
    }

    @Test
    void startUpIndexesTypesWithTheirMembers() {
        // Lookups ignore case: "util" finds Util here, and "FOO__C" finds Foo__c below.
        ApexType util = read(() -> index.findExactTypeId("util").getType());
        assertEquals("CLASS", read(() -> util.getUnitType().getString()));
        assertEquals(List.of("count"), read(() -> util.getFields().stream()
                .map(field -> field.getFieldName().getString()).collect(Collectors.toList())));
        // Assumes twice is the first method of Util; the modifier string is expected as "public
        // static".
        ApexMethod twice = read(() -> util.getMethods().get(0));
        assertEquals("twice Integer public static", read(() -> twice.getMethodName().getString() + " "
                + twice.getParameters().get(0).getArgumentType().getApexName().getString() + " "
                + twice.getModifiers().getString()));
        assertTrue(read(() -> index.findExactTypeId("FOO__C").getType().isSObject()));
        assertNotNull(read(() -> index.findExactTypeId("PkgUtil").getType()));
        assertTrue(read(() -> index.findExactTypeId("Database").getType().getMethods().stream()
                .anyMatch(method -> method.getMethodName().getString().equals("insert"))));
        // Only the @IsTest method counts; Util.twice is not a test method.
        assertEquals(List.of("twiceDoubles"), read(() -> index.getTestMethods().stream()
                .map(method -> method.getMethodName().getString()).collect(Collectors.toList())));
    }

    @Test
    void aClassCompiledAloneBindsToTheIndexAndItsReferencesAreIndexed() throws Exception {
        // Caller is compiled on its own from its disk text, so Util can only be known through the
        // index.
        CodeUnit unit = injector.getInstance(ApexCompilerService.class)
                .compile(new StandardDocument(caller.toUri(), Files.readString(caller)));
        List<MethodInfo> calls = new ArrayList<>();
        // defaultVisit returning true descends into every node; each method call whose target
        // resolved adds its MethodInfo.
        unit.getNode().traverse(new AstVisitor<NoopScope>() {
            @Override
            protected boolean defaultVisit() {
                return true;
            }

            @Override
            public void visitEnd(MethodCallExpression node, NoopScope scope) {
                node.getMethod().ifPresent(calls::add);
            }
        }, NoopScope.get());
        assertEquals(List.of(), unit.getErrors());
        // The callee's defining type comes from the index as a VirtualStandardTypeInfo, not from
        // compiling Util.cls.
        assertInstanceOf(VirtualStandardTypeInfo.class, calls.get(0).getDefiningType());

        List<Location> references = injector.getInstance(DBBackedReferenceProvider.class)
                .getReferenceLocations(index, calls.get(0));
        // Calls in Caller, the trigger and the test class, plus the declaration in Util.cls,
        // sorted by file name.
        assertEquals(List.of("Caller.cls", "FooTrigger.trigger", "Util.cls", "UtilTest.cls"), references.stream()
                .map(location -> Path.of(URI.create(location.getUri())).getFileName().toString())
                .sorted().collect(Collectors.toList()));
    }

    @Test
    void aDeletedFileLeavesTheIndexOnTheNextWatcherRun() throws Exception {
        Path removed = Files.writeString(caller.resolveSibling("Removed.cls"), "public class Removed {}\n");
        ApexIndexer indexer = injector.getInstance(ApexIndexer.class);
        // Added to the index by hand, then checked to be present before the deletion.
        indexer.insertTypeInfo(removed.toUri().toString());
        assertNotNull(read(() -> index.findExactTypeId("removed").getType()));

        Files.delete(removed);
        // The deleted-file event is only queued; runOne processes it.
        indexer.didChangeWatchedFiles(new DidChangeWatchedFilesParams(
                List.of(new FileEvent(removed.toUri().toString(), FileChangeType.Deleted))));
        indexer.runOne();
        ApexTypeId id = read(() -> index.findExactTypeId("removed"));
        // After removal, the lookup may return no id or an id with no type; both pass.
        assertNull(id == null ? null : read(id::getType));
    }

    @Test
    void theSObjectGetsATypeScriptModuleOfItsFields() throws Exception {
        // Written during start-up from the sObject class's fields.
        String module = Files.readString(root.resolve(".sfdx/typings/lwc/sobjects/Foo__c.d.ts"));
        assertTrue(module.contains("declare module \"schema/Foo__c.Name\" {\n  const Name:string;"), module);
        // Decimal maps to number and Boolean to boolean, as String maps to string above.
        assertTrue(module.contains("const Amount__c:number;") && module.contains("const Active__c:boolean;"));
        // The child relationship list gets no entry in the module.
        assertFalse(module.contains("Children__r"));
    }

    @Test
    void aRestartDropsDeletedFilesAndRescansChangedOnesWhateverTheirTimeStamp() throws Exception {
        ApexIndexer indexer = injector.getInstance(ApexIndexer.class);
        Path gone = Files.writeString(caller.resolveSibling("Gone.cls"), "public class Gone {}\n");
        Path kept = Files.writeString(caller.resolveSibling("Kept.cls"), "public class Kept {}\n");
        // A second startUp picks up the two new files.
        indexer.startUp();
        assertNotNull(read(() -> index.findExactTypeId("gone").getType()));

        FileTime beforeTheScan = Files.getLastModifiedTime(kept);
        Files.delete(gone);
        // The changed file gets back its old modification time, so only a rescan of its content
        // can find the new field.
        Files.setLastModifiedTime(Files.writeString(kept, "public class Kept {\n    public Integer size;\n}\n"), beforeTheScan);
        indexer.startUp();
        ApexTypeId id = read(() -> index.findExactTypeId("gone"));
        assertNull(id == null ? null : read(id::getType));
        assertEquals(1, read(() -> index.findExactTypeId("kept").getType().getFields().size()));
    }

    @Test
    void anOpenedSObjectClassTakesItsEditsAndIsReadFromDiskOnceClosed() throws Exception {
        ApexDocumentService documents = injector.getInstance(ApexDocumentService.class);
        URI foo = root.resolve(".sfdx/tools/sobjects/customObjects/Foo__c.cls").toUri();
        documents.store(foo, "global class Foo__c {}");
        // The second store replaces the first, and retrieve returns the latest text.
        documents.store(foo, "global class Foo__c {\n    global String Region__c;\n}");
        assertTrue(documents.retrieve(foo).get().getSource().contains("Region__c"));
        documents.remove(foo);
        // Once removed, retrieve answers with the file's text on disk.
        assertEquals(Files.readString(Path.of(foo)), documents.retrieve(foo).get().getSource());

        URI untitled = URI.create("untitled:Untitled-1");
        documents.store(untitled, "public class Untitled {}");
        // An untitled: URI is not kept, so nothing can be retrieved for it.
        assertFalse(documents.retrieve(untitled).isPresent());
    }

    @Test
    void typesWithCyclicParentsAreBuiltFromTheIndex() throws Exception {
        Files.writeString(caller.resolveSibling("CycA.cls"),
                "public virtual class CycA extends CycB {\n    public Integer a() { return 1; }\n}\n");
        // CycA and CycB extend each other.
        Files.writeString(caller.resolveSibling("CycB.cls"), "public virtual class CycB extends CycA {}\n");
        injector.getInstance(ApexIndexer.class).startUp();
        // Building these types from the index must finish, and calling a() through CycA must
        // compile without errors.
        assertEquals(List.of(), injector.getInstance(ApexCompilerService.class).compile(new StandardDocument(
                caller.resolveSibling("UseCyc.cls").toUri(), "public class UseCyc {\n    Integer n = new CycA().a();\n}\n")).getErrors());
    }

    @Test
    void aChangedParentIsSeenThroughItsSubclassCachedBefore() throws Exception {
        ApexIndexer indexer = injector.getInstance(ApexIndexer.class);
        ApexCompilerService compiler = injector.getInstance(ApexCompilerService.class);
        Path base = Files.writeString(caller.resolveSibling("Base.cls"), "public virtual class Base {}\n");
        indexer.insertTypeInfo(base.toUri().toString());
        indexer.insertTypeInfo(Files.writeString(caller.resolveSibling("Derived.cls"),
                "public class Derived extends Base {}\n").toUri().toString());
        URI use = caller.resolveSibling("Use.cls").toUri();
        // Compiled once so Derived is used before Base changes.
        compiler.compile(new StandardDocument(use, "public class Use {\n    Object o = new Derived();\n}\n"));

        String changed = "public virtual class Base {\n    public Integer size() { return 1; }\n}\n";
        injector.getInstance(ApexDocumentService.class).store(base.toUri(), changed);
        // The new Base text is stored as the document's contents and then reported as a change to
        // the indexer.
        indexer.handleDidChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(
                base.toUri().toString(), 2), List.of(new TextDocumentContentChangeEvent(changed))));
        // size() is declared only in the changed Base, so no errors means Derived sees its
        // parent's new member.
        assertEquals(List.of(), compiler.compile(new StandardDocument(use,
                "public class Use {\n    Integer n = new Derived().size();\n}\n")).getErrors());
    }

    @Test
    void aFieldUsedAfterASameNamedLocalIsIndexedAsTheField() throws Exception {
        Path node = Files.writeString(caller.resolveSibling("Node.cls"), "public class Node {\n    public Node next;\n"
                + "    public Node second(Node head) {\n        Node next = head.next;\n        return next.next.next;\n    }\n}\n");
        CodeUnit unit = injector.getInstance(ApexIndexer.class).insertTypeInfoReturnCodeUnit(node.toUri().toString());
        List<Location> references = injector.getInstance(DBBackedReferenceProvider.class)
                .getReferenceLocations(index, unit.getType().fields().all().iterator().next());
        assertEquals(List.of("1:16", "3:25", "4:20", "4:25"), references.stream()
                .map(location -> location.getRange().getStart().getLine() + ":" + location.getRange().getStart().getCharacter())
                .sorted().collect(Collectors.toList()));
    }
}
