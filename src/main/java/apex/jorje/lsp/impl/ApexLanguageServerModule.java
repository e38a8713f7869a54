/*
 * Guice module that maps each server interface to its implementation, so the language server, the
 * text-document and workspace services, the indexer and the feature providers receive their
 * collaborators by injection. The index is built by ApexIndexProvider and shared as one instance
 * per injector. The Guava service manager, which starts and stops background work, holds only the
 * prelude service. The interface bindings here carry no scope of their own, so whether an
 * implementation is shared depends on the scope annotation on its class, as with the @Singleton
 * StandardCodeActionsProvider.
 */
package apex.jorje.lsp.impl;

import apex.jorje.lsp.api.codeActions.CodeActionsProvider;
import apex.jorje.lsp.api.codeLenses.CodeLensProvider;
import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.debug.DebuggerService;
import apex.jorje.lsp.api.definition.DefinitionStrategy;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.hover.HoverProvider;
import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.references.ReferenceStrategy;
import apex.jorje.lsp.api.rename.RenameProvider;
import apex.jorje.lsp.api.search.MemberDefinitionLocator;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.tests.TestService;
import apex.jorje.lsp.api.visitors.VisitorFactory;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.api.workspace.DependentCompilationTracker;
import apex.jorje.lsp.api.workspace.WorkspaceChangeListener;
import apex.jorje.lsp.impl.codeActions.StandardCodeActionsProvider;
import apex.jorje.lsp.impl.codeLens.CompositeCodeLensProvider;
import apex.jorje.lsp.impl.completions.CompletionAggregator;
import apex.jorje.lsp.impl.debug.StandardDebuggerService;
import apex.jorje.lsp.impl.definition.StandardDefinitionStrategy;
import apex.jorje.lsp.impl.document.CompositeDocumentLifecycleHandler;
import apex.jorje.lsp.impl.hover.StandardHoverProvider;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.ApexIndexProvider;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.index.converter.StandardConverterFactory;
import apex.jorje.lsp.impl.references.DBBackedReferenceProvider;
import apex.jorje.lsp.impl.references.StandardReferenceStrategy;
import apex.jorje.lsp.impl.rename.StandardRenameProvider;
import apex.jorje.lsp.impl.search.StandardMemberDefinitionLocator;
import apex.jorje.lsp.impl.services.ApexLanguageServer;
import apex.jorje.lsp.impl.services.ApexPreludeManagedService;
import apex.jorje.lsp.impl.services.StandardCompilerService;
import apex.jorje.lsp.impl.services.StandardTextDocumentService;
import apex.jorje.lsp.impl.symbols.ApexSymbolProvider;
import apex.jorje.lsp.impl.telemetry.StandardTelemetryHandler;
import apex.jorje.lsp.impl.tests.StandardTestService;
import apex.jorje.lsp.impl.visitors.StandardVisitorFactory;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.lsp.impl.workspace.StandardApexDocumentService;
import apex.jorje.lsp.impl.workspace.StandardDependentCompilationTracker;
import apex.jorje.lsp.impl.workspace.StandardWorkspaceService;

import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.util.List;

import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * Wires the server. Run it in {@code Stage.DEVELOPMENT}: the index may only be opened once
 * {@code initialize} has given the root path.
 */
public class ApexLanguageServerModule extends AbstractModule {
    @Override
    protected void configure() {
        // ServerSetup is not built by constructor: ApexLanguageServer serves as its Guice
        // provider, so every injection of ServerSetup is answered by that server's get method.
        bind(ServerSetup.class).toProvider(ApexLanguageServer.class);
        bind(TextDocumentService.class).to(StandardTextDocumentService.class);
        bind(WorkspaceService.class).to(StandardWorkspaceService.class);
        // Whoever injects WorkspaceChangeListener receives the indexer, so configuration and
        // watched-file notifications delivered through this interface reach the index code.
        bind(WorkspaceChangeListener.class).to(ApexIndexer.class);
        bind(DocumentLifecycleHandler.class).to(CompositeDocumentLifecycleHandler.class);
        bind(DebuggerService.class).to(StandardDebuggerService.class);
        bind(TestService.class).to(StandardTestService.class);
        bind(ApexDocumentService.class).to(StandardApexDocumentService.class);
        bind(ApexCompilerService.class).to(StandardCompilerService.class);
        bind(CachingSymbolProvider.class).to(ApexSymbolProvider.class);
        // A provider binding in Singleton scope: ApexIndexProvider is asked once, and every later
        // injection shares that index. In Stage.PRODUCTION Guice creates singletons eagerly when
        // the injector is built, which would open the index before the root path is known.
        bind(ApexIndex.class).toProvider(ApexIndexProvider.class).in(Singleton.class);
        bind(ConverterFactory.class).to(StandardConverterFactory.class);
        bind(ReferenceLocationProvider.class).to(DBBackedReferenceProvider.class);
        bind(MemberDefinitionLocator.class).to(StandardMemberDefinitionLocator.class);
        bind(DependentCompilationTracker.class).to(StandardDependentCompilationTracker.class);
        bind(TelemetryHandler.class).to(StandardTelemetryHandler.class);
        bind(VisitorFactory.class).to(StandardVisitorFactory.class);
        // The feature bindings from here down are what the request handlers receive; changing a
        // target here changes that feature for the whole server without touching its callers.
        bind(CodeLensProvider.class).to(CompositeCodeLensProvider.class);
        bind(CompletionStrategy.class).to(CompletionAggregator.class);
        bind(DefinitionStrategy.class).to(StandardDefinitionStrategy.class);
        bind(ReferenceStrategy.class).to(StandardReferenceStrategy.class);
        bind(HoverProvider.class).to(StandardHoverProvider.class);
        bind(RenameProvider.class).to(StandardRenameProvider.class);
        bind(CodeActionsProvider.class).to(StandardCodeActionsProvider.class);
    }

    /**
     * Holds the prelude only: the prelude starts the indexer itself.
     */
    @Provides
    @Singleton
    ServiceManager provideServiceManager(ApexPreludeManagedService prelude) {
        // Guava's ServiceManager requires its services to be in the NEW state and starts and stops
        // them together. Singleton scope keeps the prelude wrapped by exactly one manager.
        return new ServiceManager(List.of(prelude));
    }
}
