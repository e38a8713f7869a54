package apex.jorje.lsp.impl.codeLens;

import apex.jorje.lsp.api.codeLenses.CodeLensProvider;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.method.MethodInfo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Adds Run and Debug lenses above each test class and each test method, found by a custom compiler
 * pass.
 */
public class ApexTestRunCodeLensesProvider implements CodeLensProvider {

    private static final String APEX_TEST_CLASS_COMMAND_REFERENCE_ID =
            "sfdx.force.apex.test.class.run.delegate";

    private static final String APEX_TEST_CLASS_TITLE = "Run All Tests";

    private static final String APEX_TEST_METHOD_COMMAND_REFERENCE_ID =
            "sfdx.force.apex.test.method.run.delegate";

    private static final String APEX_TEST_METHOD_TITLE = "Run Test";

    private static final String APEX_DEBUG_CLASS_COMMAND_REFERENCE_ID =
            "sfdx.force.apex.debug.class.run.delegate";

    private static final String APEX_DEBUG_CLASS_TITLE = "Debug All Tests";

    private static final String APEX_DEBUG_METHOD_COMMAND_REFERENCE_ID =
            "sfdx.force.apex.debug.method.run.delegate";

    private static final String APEX_DEBUG_METHOD_TITLE = "Debug Test";

    private final ApexCompilerService compilerService;

    private final ApexDocumentService documentService;

    @Inject
    public ApexTestRunCodeLensesProvider(
            ApexCompilerService compilerService, ApexDocumentService documentService) {
        this.compilerService = compilerService;
        this.documentService = documentService;
    }

    /**
     * The label is the single command argument and names the class for the client to run.
     */
    public static Command generateTestClassCommand(String label) {
        return new Command(
                APEX_TEST_CLASS_TITLE,
                APEX_TEST_CLASS_COMMAND_REFERENCE_ID,
                ImmutableList.of(label));
    }

    public static Command generateTestMethodCommand(String label) {
        return new Command(
                APEX_TEST_METHOD_TITLE,
                APEX_TEST_METHOD_COMMAND_REFERENCE_ID,
                ImmutableList.of(label));
    }

    public static Command generateDebugClassCommand(String label) {
        return new Command(
                APEX_DEBUG_CLASS_TITLE,
                APEX_DEBUG_CLASS_COMMAND_REFERENCE_ID,
                ImmutableList.of(label));
    }

    public static Command generateDebugMethodCommand(String label) {
        return new Command(
                APEX_DEBUG_METHOD_TITLE,
                APEX_DEBUG_METHOD_COMMAND_REFERENCE_ID,
                ImmutableList.of(label));
    }

    /**
     * Compiler locations are 1-based while LSP positions are 0-based, so source line 5 becomes LSP
     * line 4; the character is left at 0.
     */
    public static CodeLens createCodeLens(Command cmd, int line) {
        CodeLens codeLens = new CodeLens();
        codeLens.setCommand(cmd);
        int lineNumberOffset = line - 1;
        Position position = new Position();
        position.setLine(lineNumberOffset);
        codeLens.setRange(new Range(position, position));
        return codeLens;
    }

    @Override
    public List<? extends CodeLens> provideCodeLenses(CodeLensParams codeLensParams) {

        List<CodeLens> codeLenses = Lists.newLinkedList();

        Optional<Document> optDoc =
                documentService.retrieve(URI.create(codeLensParams.getTextDocument().getUri()));
        // The visitor fills codeLenses during compile; the returned CodeUnit is unused, and an
        // unknown document yields an empty list.
        optDoc.ifPresent(doc -> compilerService.compile(doc, new Visitor(codeLenses)));

        return codeLenses;
    }

    /**
     * Mutates the list it is given, so one instance belongs to one request.
     */
    static final class Visitor extends AstVisitor<AdditionalPassScope> {

        private final List<CodeLens> codeLenses;

        Visitor(List<CodeLens> codeLenses) {
            this.codeLenses = codeLenses;
        }

        /**
         * Returning true lets the walk descend into every node, so methods inside nested classes
         * are reached too.
         */
        @Override
        public boolean defaultVisit() {
            return true;
        }

        @Override
        public void visitEnd(UserClass node, AdditionalPassScope scope) {
            ModifierNode modifier = node.getModifiers();
            final ModifierGroup modifierGroup = modifier.getModifiers();
            // Only classes marked as tests get lenses; the Run lens is added before the Debug lens
            // on the same line.
            if (modifierGroup.isTest()) {
                final Command cmd =
                        generateTestClassCommand(node.getDefiningType().getApexName());

                CodeLens codeLens = createCodeLens(cmd, node.getLoc().getLine());
                codeLenses.add(codeLens);

                final Command debugCmd =
                        generateDebugClassCommand(node.getDefiningType().getApexName());
                CodeLens debugCodeLens = createCodeLens(debugCmd, node.getLoc().getLine());
                codeLenses.add(debugCodeLens);
            }
        }

        @Override
        public void visitEnd(Method node, AdditionalPassScope scope) {
            MethodInfo methodInfo = node.getMethodInfo();

            if (methodInfo.getModifiers().isTest()) {
                // Label is the defining type name, a dot, then the canonical method name, e.g.
                // MyTest.testFoo, which selects one test method.
                final String label =
                        methodInfo.getDefiningType().getApexName()
                                + "."
                                + methodInfo.getCanonicalName();
                final Command cmd = generateTestMethodCommand(label);
                CodeLens codeLens = createCodeLens(cmd, node.getLoc().getLine());
                codeLenses.add(codeLens);

                final Command debugCmd = generateDebugMethodCommand(label);
                CodeLens debugCodeLens = createCodeLens(debugCmd, node.getLoc().getLine());
                codeLenses.add(debugCodeLens);
            }
        }
    }
}
