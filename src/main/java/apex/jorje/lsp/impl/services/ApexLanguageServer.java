/*
 * Adapts the Apex services to the LSP lifecycle: initialize records client settings, starts the
 * background services and advertises the supported features; shutdown stops those services with a
 * bounded wait; exit ends the process. It also hands out the text-document, workspace, debugger
 * and test services that handle the actual requests. A single ServerSetup, filled in by initialize
 * and connect, is exposed to other components through the Provider interface, so they see only
 * what has been set by the time they read it.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.api.client.ExtendedLanguageClientAware;
import apex.jorje.lsp.api.debug.DebuggerService;
import apex.jorje.lsp.api.tests.TestService;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ServiceManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import org.eclipse.lsp4j.CodeActionOptions;
import org.eclipse.lsp4j.CodeLensOptions;
import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.jsonrpc.services.JsonDelegate;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is our LSP Adapter, exposing server behavior, workspace, and document features behind
 * standard request / response interfaces.
 */
@Singleton
public class ApexLanguageServer
    implements LanguageServer, Provider<ServerSetup>, ExtendedLanguageClientAware {
  private static final Logger logger = LoggerFactory.getLogger(ApexLanguageServer.class);

  private final TextDocumentService textDocumentService;
  private final WorkspaceService workspaceService;
  private final DebuggerService debuggerService;
  private final TestService testService;
  private final Provider<ServiceManager> serviceManagerProvider;
  /**
   * Created here rather than injected, so get() is the only way other components reach this
   * instance.
   */
  private final ServerSetup serverSetup;

  @Inject
  public ApexLanguageServer(
      TextDocumentService textDocumentService,
      WorkspaceService workspaceService,
      DebuggerService debuggerService,
      TestService testService,
      Provider<ServiceManager> serviceManagerProvider) {
    this.textDocumentService = textDocumentService;
    this.workspaceService = workspaceService;
    this.debuggerService = debuggerService;
    this.testService = testService;
    this.serviceManagerProvider = serviceManagerProvider;
    this.serverSetup = new ServerSetup();
  }

  @Override
  public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
    InitializeResult result = new InitializeResult();
    try {
      serverSetup.setRootPath(params.getRootPath());
      serverSetup.setEnableEmbeddedSoqlCompletion(shouldEnableEmbeddedSoqlCompletion(params));

      // start all our services
      ServiceManager serviceManager = serviceManagerProvider.get();
      // startAsync returns without waiting, so the capabilities below may be answered while
      // services are still starting.
      serviceManager.startAsync();

      ServerCapabilities caps = new ServerCapabilities();
      // full text document sync mirrors the client state
      caps.setTextDocumentSync(TextDocumentSyncKind.Full);

      caps.setDocumentSymbolProvider(true);
      // No completion resolve step; completion is also triggered automatically when the user types
      // a dot.
      caps.setCompletionProvider(new CompletionOptions(false, Collections.singletonList(".")));
      caps.setDefinitionProvider(true);
      caps.setReferencesProvider(true);
      caps.setCodeActionProvider(
          new CodeActionOptions(ImmutableList.of("quickfix", "refactor.extract")));

      // Code lenses are sent complete, with no separate resolve request.
      caps.setCodeLensProvider(new CodeLensOptions(false));

      caps.setRenameProvider(true);
      caps.setHoverProvider(true);

      result.setCapabilities(caps);
    } catch (Exception e) {
      // Any failure is logged, and the future completes exceptionally so the client gets an error.
      logger.error("Error trying to initialize the language server", e);

      return CompletableFuture.failedFuture(e);
    }

    return CompletableFuture.completedFuture(result);
  }

  @Override
  public CompletableFuture<Object> shutdown() {
    logger.info("Shutting down...");

    try {
      ServiceManager serviceManager = serviceManagerProvider.get();
      serviceManager.stopAsync();
      // Waits at most five seconds; on timeout the error is logged and shutdown still completes
      // normally so the client can proceed to exit.
      serviceManager.awaitStopped(5, TimeUnit.SECONDS);
    } catch (TimeoutException te) {
      logger.error("Failed to stop some services within time limit, proceeding to shutdown anyway", te);
    }
    return CompletableFuture.completedFuture(new Object());
  }

  @Override
  public void exit() {
    logger.info("Exiting...");
    // Terminates the JVM with status 0 whether or not shutdown ran first.
    System.exit(0);
  }

  @Override
  public TextDocumentService getTextDocumentService() {
    return textDocumentService;
  }

  @Override
  public WorkspaceService getWorkspaceService() {
    return workspaceService;
  }

  @Override
  public void connect(ExtendedLanguageClient languageClient) {
    // Stores the client in the shared ServerSetup, where components obtained through get() can
    // reach it.
    this.serverSetup.setLanguageClient(languageClient);
  }

  /**
   * With JsonDelegate, lsp4j serves the debugger service's JSON-RPC methods on this same
   * connection; the test service below is exposed the same way.
   */
  @JsonDelegate
  public DebuggerService getDebuggerService() {
    return debuggerService;
  }

  @JsonDelegate
  public TestService getTestService() {
    return testService;
  }

  @Override
  public ServerSetup get() {
    return serverSetup;
  }

  /*
  Client initializationOptions might contain {"enableEmbeddedSoqlCompletion": true}.
  Checks if it is set and is of type Boolean then returns its value.
   */
  private boolean shouldEnableEmbeddedSoqlCompletion(InitializeParams params) {
    Map<?,?> initOptions = initOptionsToMap(params.getInitializationOptions());
    logger.info("client initializationOptions: " + Joiner.on(",").useForNull("null").withKeyValueSeparator("=").join(initOptions));
    // Only a real JSON boolean enables the feature: a missing key gives null and so false, and a
    // string such as "true" fails the instanceof check, so it is false as well.
    Object embeddedSOQLEnabled = initOptions.get("enableEmbeddedSoqlCompletion");
    return embeddedSOQLEnabled != null
            && embeddedSOQLEnabled instanceof Boolean && (Boolean) embeddedSOQLEnabled;
  }

  protected Map<?, ?> initOptionsToMap(Object object) {
    Map<?, ?> initOptions = null;
    // Anything that is not a JsonElement, including absent options, becomes an empty map; a JSON
    // null parses to null and is mapped to empty too. Any exception thrown while parsing escapes
    // to initialize, whose catch turns it into a failed future.
    if (object instanceof JsonElement) {
      initOptions = new Gson().fromJson((JsonElement) object, Map.class);
    }
    return initOptions == null ? Collections.emptyMap() : initOptions;
  }
}
