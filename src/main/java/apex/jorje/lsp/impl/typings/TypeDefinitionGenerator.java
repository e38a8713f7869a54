package apex.jorje.lsp.impl.typings;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.semantic.compiler.CodeUnit;

import java.util.Optional;

/**
 * Builds the TypeScript definitions of one document: an SObject faux class gets a module of its
 * fields; other documents get none.
 */
public class TypeDefinitionGenerator {
    private static final String TYPE_DEFINITION_EXTENSION = ".d.ts";

    private final ApexCompilerService compilerService;
    private final SfdxProjects sfdxProjects;
    private final Document document;

    public TypeDefinitionGenerator(ApexCompilerService compilerService, SfdxProjects sfdxProjects, Document document) {
        this.compilerService = compilerService;
        this.sfdxProjects = sfdxProjects;
        this.document = document;
    }

    /**
     * "Foo__c.d.ts" for the faux class Foo__c.
     */
    public static String generateTypeDefinitionFileName(CodeUnit codeUnit) {
        return codeUnit.getType().getApexName() + TYPE_DEFINITION_EXTENSION;
    }

    /**
     * Uses the unit the indexer compiled at start-up, else compiles the document.
     */
    public Optional<TypeDefinitionModule> buildModulesIfApplicable() {
        final String uri = document.getUri().toString();
        // This URI check comes before any compile, so documents that are not SObjects are never
        // compiled.
        if (!sfdxProjects.isSObject(uri)) {
            return Optional.empty();
        }
        // orElseGet is lazy, so compile runs only when no startup unit is cached for the URI.
        final CodeUnit codeUnit = Optional.ofNullable(compilerService.getCachedCodeUnitForIndexerStartup(uri))
                .orElseGet(() -> compilerService.compile(document));
        // A unit without a defining type gives no module, so the generator is never built with a
        // null type.
        return codeUnit.getType() == null ? Optional.empty()
                : new SObjectModuleGenerator(codeUnit).generateModulesIfApplicable();
    }
}
