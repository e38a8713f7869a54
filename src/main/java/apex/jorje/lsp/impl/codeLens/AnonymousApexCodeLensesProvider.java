package apex.jorje.lsp.impl.codeLens;

import apex.jorje.lsp.api.codeLenses.CodeLensProvider;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.utils.SourceFiles;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Offers Execute and Debug lenses only on anonymous Apex documents that hold at least one
 * character.
 */
public class AnonymousApexCodeLensesProvider implements CodeLensProvider {

    private static final String ANON_APEX_RUN_COMMAND_REFERENCE_ID =
            "sfdx.force.apex.anon.run.delegate";

    private static final String ANON_APEX_RUN_TITLE = "Execute";

    private static final String ANON_APEX_DEBUG_COMMAND_REFERENCE_ID =
            "sfdx.force.anon.apex.debug.delegate";

    private static final String ANON_APEX_DEBUG_TITLE = "Debug";

    private final ApexDocumentService documentService;

    @Inject
    public AnonymousApexCodeLensesProvider(ApexDocumentService documentService) {
        this.documentService = documentService;
    }

    /**
     * Both ends of the range are a default Position (line 0, character 0), so the lens always sits
     * at the top of the file, whatever the command.
     */
    public static CodeLens createCodeLens(Command cmd) {
        Position position = new Position();
        CodeLens codeLens = new CodeLens();
        codeLens.setCommand(cmd);
        codeLens.setRange(new Range(position, position));
        return codeLens;
    }

    /**
     * The command carries no arguments; the client side decides what to run from the active
     * document.
     */
    public static Command generateAnonRunCommand() {
        return new Command(ANON_APEX_RUN_TITLE, ANON_APEX_RUN_COMMAND_REFERENCE_ID, ImmutableList.of());
    }

    public static Command generateAnonDebugCommand() {
        return new Command(ANON_APEX_DEBUG_TITLE, ANON_APEX_DEBUG_COMMAND_REFERENCE_ID, ImmutableList.of());
    }

    @Override
    public List<? extends CodeLens> provideCodeLenses(CodeLensParams codeLensParams) {

        // Returns an empty list, never null, when the URI is not anonymous Apex or the document is
        // unknown.
        List<CodeLens> codeLenses = Lists.newLinkedList();

        String uri = codeLensParams.getTextDocument().getUri();

        if(SourceFiles.isAnonApex(uri))
        {
            Optional<Document> optDoc = documentService.retrieve(URI.create(uri));
            optDoc.ifPresent(
                doc -> {
                    // An empty document gets no lenses, since there would be nothing to execute or
                    // debug.
                    if (doc.getLength() > 0) {
                        codeLenses.add(createCodeLens(generateAnonRunCommand()));
                        codeLenses.add(createCodeLens(generateAnonDebugCommand()));
                    }
                }
            );
        }

        return codeLenses;
    }
}
