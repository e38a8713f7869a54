/*
 * Serves a language client's textDocument requests by handing each one to an injected provider.
 * Each provider call runs asynchronously, is timed, and has any exception recorded in a
 * TelemetryData that a finally block sends. Most handlers return an empty result after a failure.
 * For anonymous Apex documents, completion, hover, definition and references first wrap the stored
 * source in a class under a unique temporary URI and shift the cursor down one line. They then
 * query the provider against that temporary document, shift any returned locations in it back up a
 * line, and remove the temporary source. Lifecycle notifications go straight to the document
 * handler, and documentSymbol compiles the stored document and reads symbols from a visitor.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.codeActions.CodeActionsProvider;
import apex.jorje.lsp.api.codeLenses.CodeLensProvider;
import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.definition.DefinitionStrategy;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.hover.HoverProvider;
import apex.jorje.lsp.api.references.ReferenceStrategy;
import apex.jorje.lsp.api.rename.RenameProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.visitors.VisitorFactory;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.utils.SourceFiles;
import apex.jorje.lsp.impl.visitors.StandardDocumentSymbolVisitor;
import apex.jorje.semantic.compiler.CodeUnit;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams;
import org.eclipse.lsp4j.DocumentRangeFormattingParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.CompletableFutures;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text Document Service - handles all document-based calls from
 * the language client.
 * <p>
 * This includes all needed document lifecycle events, as well
 * as various textDocument/* API calls that apply to documents
 * backed by a URI.
 */
@Singleton
public class StandardTextDocumentService implements TextDocumentService {

  /**
   * One static logger is shared by every request; request entry points log at info and lifecycle
   * events at debug.
   */
  private static final Logger logger = LoggerFactory.getLogger(StandardTextDocumentService.class);

  /**
   * Document store keyed by URI, used to read client documents and to hold and later remove the
   * temporary wrapped sources.
   */
  private final ApexDocumentService sourceService;
  private final ApexCompilerService compilerService;
  private final DocumentLifecycleHandler documentHandler;
  private final DefinitionStrategy definitionStrategy;
  private final ReferenceStrategy referenceStrategy;
  private final VisitorFactory visitorFactory;
  /**
   * Produces the completion items that completion() wraps in a CompletionList.
   */
  private final CompletionStrategy completionAggregator;
  private final CodeActionsProvider codeActionProvider;
  private final CodeLensProvider codeLensProvider;
  private final RenameProvider renameProvider;
  private final HoverProvider hoverProvider;
  /**
   * Receives exactly one TelemetryData per timed request, sent from each handler's finally block.
   */
  private final TelemetryHandler telemetryHandler;

  @Inject
  public StandardTextDocumentService(ApexDocumentService sourceService,
      ApexCompilerService compilerService,
      DocumentLifecycleHandler documentHandler,
      CompletionStrategy completionAggregator,
      DefinitionStrategy definitionStrategy,
      ReferenceStrategy referenceStrategy,
      VisitorFactory visitorFactory,
      CodeActionsProvider codeActionProvider,
      CodeLensProvider codeLensProvider,
      RenameProvider renameProvider,
      HoverProvider hoverProvider, TelemetryHandler telemetryHandler) {
    this.sourceService = sourceService;
    this.compilerService = compilerService;
    this.documentHandler = documentHandler;
    this.completionAggregator = completionAggregator;
    this.definitionStrategy = definitionStrategy;
    this.referenceStrategy = referenceStrategy;
    this.visitorFactory = visitorFactory;
    this.codeActionProvider = codeActionProvider;
    this.codeLensProvider = codeLensProvider;
    this.renameProvider = renameProvider;
    this.hoverProvider = hoverProvider;
    this.telemetryHandler = telemetryHandler;
  }

  @Override
  public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(
      CompletionParams params) {
    logger.info("Completion requested for {} at {}", params.getTextDocument().getUri(),
        params.getPosition());
    // computeAsync runs the lambda off the calling thread and completes the returned future with
    // whatever the lambda returns.
    return CompletableFutures.computeAsync(cancelChecker -> {
      final Stopwatch stopwatch = Stopwatch.createStarted();
      TelemetryData telemetryData = new TelemetryData("Completion");
      // A temporary URI is built for every request, but it is only stored into and cleaned up when
      // createParams actually rewrites the request.
      URI tempUri = createTempUri("completion", params.getPosition());
      // Empty when the document is not anonymous Apex or its source is not stored, so orElse falls
      // back to the client's own params.
      Optional<CompletionParams> anonParams = createParams(params, tempUri, this.createCompletion);
      try {
        // isIncomplete is false, which tells the client this list is complete for the position.
        return Either.forRight(
            new CompletionList(false,
                this.completionAggregator.
                    provideCompletions(anonParams.orElse(params))));
      } catch (Exception e) {
        telemetryData.add(e);
      } finally {
        stopwatch.stop();
        telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
        telemetryHandler.send(telemetryData);
        // Cleanup sits in finally so the temporary source is removed whether the provider returned
        // or threw.
        if (anonParams.isPresent()) {
          cleanupAnonParams(tempUri);
        }
      }
      // Only reached after an exception was caught and recorded; the client gets an empty item
      // list rather than an error.
      return Either.forLeft(ImmutableList.of());
    });
  }

  @Nullable
  @Override
  public CompletableFuture<CompletionItem> resolveCompletionItem(CompletionItem completionItem) {
    // Returning null instead of a future leaves this request unanswered by this service.
    return null;
  }

  @Nullable
  @Override
  public CompletableFuture<Hover> hover(TextDocumentPositionParams params) {
    logger.info("Hover requested for {} at {}", params.getTextDocument().getUri(),
        params.getPosition());
    return CompletableFutures.computeAsync(cancelChecker -> {
      final Stopwatch stopwatch = Stopwatch.createStarted();
      TelemetryData telemetryData = new TelemetryData("Hover");
      URI tempUri = createTempUri("hover", params.getPosition());
      // Hover has no extra fields, so the plain position rewriter is enough.
      Optional<TextDocumentPositionParams> hoverParams = createParams(
          params, tempUri, this.createAnon);
      try {
        // The provider sees the wrapped temporary document when one was created, otherwise the
        // original.
        return this.hoverProvider.provideHover(hoverParams.orElse(params));
      } catch (Exception e) {
        telemetryData.add(e);
      } finally {
        stopwatch.stop();
        telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
        telemetryHandler.send(telemetryData);
        if (hoverParams.isPresent()) {
          cleanupAnonParams(tempUri);
        }
      }
      // A Hover with no contents is returned after a failure instead of propagating the exception.
      return new Hover(List.of());
    });
  }

  @Nullable
  @Override
  public CompletableFuture<SignatureHelp> signatureHelp(TextDocumentPositionParams
      textDocumentPositionParams) {
    return null;
  }

  @Override
  public CompletableFuture<List<? extends Location>> definition(TextDocumentPositionParams params) {
    logger.info("Definition requested for {} at {}", params.getTextDocument().getUri(),
        params.getPosition());
    return CompletableFutures.computeAsync(cancelChecker -> {
      final Stopwatch stopwatch = Stopwatch.createStarted();
      TelemetryData telemetryData = new TelemetryData("Definition");
      URI tempUri = createTempUri("definition", params.getPosition());
      Optional<TextDocumentPositionParams> anonParams = createParams(
          params, tempUri, this.createAnon);
      try {
        // Locations only need shifting when the query ran against the wrapped temporary document.
        if (anonParams.isPresent()) {
          List<? extends Location> locations =
              this.definitionStrategy.provideDefinition(anonParams.get());
          // Locations inside the temporary document are mapped back to the client's URI one line
          // up; locations in other files pass through unchanged.
          return adjustLocations(params.getTextDocument().getUri(), tempUri, locations);
        } else {
          // Regular documents are queried directly and their locations returned as-is.
          return this.definitionStrategy.provideDefinition(params);
        }
      } catch (Exception e) {
        telemetryData.add(e);
      } finally {
        stopwatch.stop();
        telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
        telemetryHandler.send(telemetryData);
        if (anonParams.isPresent()) {
          cleanupAnonParams(tempUri);
        }
      }
      // Reached only after a caught exception: an empty location list.
      return ImmutableList.of();
    });
  }

  @Override
  public CompletableFuture<List<? extends Location>> references(ReferenceParams referenceParams) {
    logger.info("References requested for {} at {}", referenceParams.getTextDocument().getUri(),
        referenceParams.getPosition());
    return CompletableFutures.computeAsync(cancelChecker -> {
      final Stopwatch stopwatch = Stopwatch.createStarted();
      TelemetryData telemetryData = new TelemetryData("References");
      // The "reference" segment only labels the temporary URI; the random id keeps it unique.
      URI tempUri = createTempUri("reference", referenceParams.getPosition());
      // createReference keeps the client's ReferenceContext while pointing at the temporary
      // document.
      Optional<ReferenceParams> anonParams =
          createParams(referenceParams, tempUri, this.createReference);
      try {
        if (anonParams.isPresent()) {
          List<? extends Location> locations =
              this.referenceStrategy.provideReferences(anonParams.get());
          return adjustLocations(referenceParams.getTextDocument().getUri(),
              tempUri, locations);
        } else {
          return this.referenceStrategy.provideReferences(referenceParams);
        }
      } catch (Exception e) {
        telemetryData.add(e);
      } finally {
        stopwatch.stop();
        telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
        telemetryHandler.send(telemetryData);
        if (anonParams.isPresent()) {
          cleanupAnonParams(tempUri);
        }
      }
      return ImmutableList.of();
    });
  }

  @Nullable
  @Override
  public CompletableFuture<List<? extends DocumentHighlight>> documentHighlight(
      TextDocumentPositionParams textDocumentPositionParams) {
    return null;
  }

  @Override
  public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(
      DocumentSymbolParams params) {
    // URI.create runs on the calling thread, so a malformed URI string throws here rather than
    // completing the future exceptionally.
    URI uri = URI.create(params.getTextDocument().getUri());
    // An empty result means the document is not held by the store, which leads to the empty answer
    // below.
    Optional<Document> optDoc = sourceService.retrieve(uri);

    List<SymbolInformation> symbols = new ArrayList<>();
    if (optDoc.isPresent()) {
      Document doc = optDoc.get();
      // Compilation happens synchronously before the async step; an exception from it escapes this
      // method and is not recorded in telemetry.
      StandardDocumentSymbolVisitor visitor = generateDocumentSymbols(uri, doc);
      // Uses CompletableFuture.supplyAsync, so it runs on the common pool and only the conversion
      // of already-collected symbols is timed.
      return CompletableFuture.supplyAsync(() -> {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        TelemetryData telemetryData = new TelemetryData("DocumentSymbol");
        try {
          // Every symbol is sent as the SymbolInformation side of the Either; no DocumentSymbol
          // hierarchy is built.
          return visitor.getSymbolInformation().stream().
              map(s -> Either.<SymbolInformation, DocumentSymbol>forLeft(s)).
              collect(Collectors.toList());
        } catch (Exception e) {
          telemetryData.add(e);
        } finally {
          stopwatch.stop();
          telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
          telemetryHandler.send(telemetryData);
        }
        return ImmutableList.of();
      });
    }
    // symbols is still empty here, so a document that is not stored yields a completed empty list.
    return CompletableFuture.completedFuture(
        symbols.stream().map(s -> Either.<SymbolInformation, DocumentSymbol>forLeft(s)).
            collect(Collectors.toList()));
  }

  @Nullable
  @Override
  public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(
      CodeActionParams codeActionParams) {
    logger.info("CodeActions requested for {} at {}", codeActionParams.getTextDocument().getUri(),
        codeActionParams.getRange());
    return CompletableFutures.computeAsync(cancelChecker -> {
      final Stopwatch stopwatch = Stopwatch.createStarted();
      TelemetryData telemetryData = new TelemetryData("CodeAction");
      try {
        // The provider also gets the TelemetryData so it can add its own details before the
        // finally block sends it.
        return codeActionProvider.provideCodeActions(codeActionParams, telemetryData);
      } catch (Exception e) {
        telemetryData.add(e);
      } finally {
        stopwatch.stop();
        telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
        telemetryHandler.send(telemetryData);
      }
      return ImmutableList.of();
    });
  }

  @Nullable
  @Override
  public CompletableFuture<List<? extends CodeLens>> codeLens(CodeLensParams codeLensParams) {
    logger.info("CodeLens requested for {}", codeLensParams.getTextDocument().getUri());
    return CompletableFutures.computeAsync(cancelChecker -> {
      final Stopwatch stopwatch = Stopwatch.createStarted();
      TelemetryData telemetryData = new TelemetryData("CodeLens");
      try {
        // Code lenses are computed from the request alone; resolveCodeLens below does no further
        // work.
        return codeLensProvider.provideCodeLenses(codeLensParams);
      } catch (Exception e) {
        telemetryData.add(e);
      } finally {
        stopwatch.stop();
        telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
        telemetryHandler.send(telemetryData);
      }
      return ImmutableList.of();
    });
  }

  @Nullable
  @Override
  public CompletableFuture<CodeLens> resolveCodeLens(CodeLens codeLens) {
    return null;
  }

  @Nullable
  @Override
  public CompletableFuture<List<? extends TextEdit>> formatting(
      DocumentFormattingParams documentFormattingParams) {
    return null;
  }

  @Nullable
  @Override
  public CompletableFuture<List<? extends TextEdit>> rangeFormatting(
      DocumentRangeFormattingParams documentRangeFormattingParams) {
    return null;
  }

  @Nullable
  @Override
  public CompletableFuture<List<? extends TextEdit>> onTypeFormatting(
      DocumentOnTypeFormattingParams documentOnTypeFormattingParams) {
    return null;
  }

  @Nullable
  @Override
  public CompletableFuture<WorkspaceEdit> rename(RenameParams params) {
    logger.info("Rename requested for {} at {}", params.getTextDocument().getUri(),
        params.getPosition());
    return CompletableFutures.computeAsync(cancelChecker -> {
      final Stopwatch stopwatch = Stopwatch.createStarted();
      TelemetryData telemetryData = new TelemetryData("Rename");
      try {
        // The provider also gets the TelemetryData so it can add details to the record sent in
        // finally.
        return renameProvider.provideRename(params, telemetryData);
      } catch (ResponseErrorException e) {
        // A refused rename answers with the handler's message.
        telemetryData.add(e);
        // Rethrowing lets lsp4j turn the error into a JSON-RPC error response; the finally block
        // still sends telemetry first.
        throw e;
      } catch (Exception e) {
        // Any other failure is recorded and swallowed, and the method falls through to an empty
        // edit.
        telemetryData.add(e);
      } finally {
        stopwatch.stop();
        telemetryData.addExecutionTime(stopwatch.elapsed(TimeUnit.MILLISECONDS));
        telemetryHandler.send(telemetryData);
      }
      // An empty WorkspaceEdit applies no changes on the client.
      return new WorkspaceEdit();
    });
  }

  @Override
  public void didOpen(DidOpenTextDocumentParams params) {
    logger.debug("Document {} opened", params.getTextDocument().getUri());
    // Lifecycle notifications are handled synchronously on the calling thread with no telemetry or
    // timing.
    documentHandler.handleDidOpen(params);
  }

  @Override
  public void didChange(DidChangeTextDocumentParams params) {
    logger.debug("Document {} changed", params.getTextDocument().getUri());
    documentHandler.handleDidChange(params);
  }

  @Override
  public void didClose(DidCloseTextDocumentParams params) {
    logger.debug("Document {} closed", params.getTextDocument().getUri());
    documentHandler.handleDidClose(params);
  }

  @Override
  public void didSave(DidSaveTextDocumentParams params) {
    logger.debug("Document {} saved", params.getTextDocument().getUri());
    documentHandler.handleDidSave(params);
  }

  @VisibleForTesting
  public StandardDocumentSymbolVisitor generateDocumentSymbols(URI uri, Document doc) {
    StandardDocumentSymbolVisitor visitor = visitorFactory.createDocumentSymbolVisitor(uri);
    CodeUnit codeUnit = compilerService.compile(doc);
    codeUnit.additionalValidate(visitor);
    return visitor;
  }

  /**
   * Builds a request of the same type that targets the temporary URI, letting createParams stay
   * generic across completion, hover/definition and reference requests.
   */
  @FunctionalInterface
  interface ParamCreator<T extends TextDocumentPositionParams> {
    T create(T params, URI tempUri);
  }

  private <T extends TextDocumentPositionParams> Optional<T> createParams(T params, URI tempUri,
      ParamCreator<T> creator) {
    String uri = params.getTextDocument().getUri();
    // Only anonymous Apex documents are rewritten; all others return empty so callers use the
    // original params.
    if (SourceFiles.isAnonApex(uri)) {
      Optional<Document> anonSource = sourceService.retrieve(URI.create(uri));
      // Without stored source there is nothing to wrap, so the caller falls back to querying the
      // original URI.
      if (!anonSource.isPresent()) {
        return Optional.empty();
      }
      T newParams = creator.create(params, tempUri);
      String tempSource = createFauxApexClass(anonSource.get().getSource());
      // The wrapped source must be stored under tempUri before the provider runs, because the
      // rewritten params only point at that URI. The caller's cleanupAnonParams removes it
      // afterwards.
      sourceService.store(tempUri, tempSource);
      return Optional.of(newParams);
    }

    return Optional.empty();
  }

  // Wraps anonymous Apex in a class; the body starts one line below the original.
  private String createFauxApexClass(String body) {
    return String.format("public class AnonApex { private void anon() {\n%s\n}}", body);
  }

  /**
   * Keeps the client's CompletionContext so trigger information survives the rewrite.
   */
  private final ParamCreator<CompletionParams> createCompletion =
      (params, tempUri) -> new CompletionParams(
          new TextDocumentIdentifier(tempUri.toASCIIString()),
          createPosition(params.getPosition()),
          params.getContext()
      );

  /**
   * Shared by hover and definition, which carry only a document and a position.
   */
  private final ParamCreator<TextDocumentPositionParams> createAnon =
      (params, tempUri) -> new TextDocumentPositionParams(
          new TextDocumentIdentifier(tempUri.toASCIIString()),
          createPosition(params.getPosition())
      );

  /**
   * Built with setters because ReferenceParams here is constructed from its context alone.
   */
  private final ParamCreator<ReferenceParams> createReference = (params, tempUri) -> {
    ReferenceParams r = new ReferenceParams(params.getContext());
    r.setTextDocument(new TextDocumentIdentifier(tempUri.toASCIIString()));
    r.setPosition(createPosition(params.getPosition()));
    return r;
  };

  private Position createPosition(Position paramPosition) {
    return new Position(paramPosition.getLine() + 1, paramPosition.getCharacter());
  }

  private List<? extends Location> adjustLocations(String originalUri, URI tempUri,
      List<? extends Location> locations) {
    // Comparison is on the ASCII string form, the same form the rewritten params used for the
    // document URI.
    String uri = tempUri.toASCIIString();
    return locations.stream().map(location -> {
      if (location.getUri().equals(uri)) {
        return offsetLocation(originalUri, location);
      }
      return location;
    }).collect(Collectors.toList());
  }

  private Location offsetLocation(String originalUri, Location originalLocation) {
    final Range locRange = originalLocation.getRange();
    return new Location(
        originalUri,
        new Range(
            new Position(
                locRange.getStart().getLine() - 1,
                locRange.getStart().getCharacter()
            ),
            new Position(
                locRange.getEnd().getLine() - 1,
                locRange.getEnd().getCharacter()
            )
        )
    );
  }

  private void cleanupAnonParams(URI tempUri) {
    // Drops the temporary wrapped source from the store so it does not outlive the request.
    sourceService.remove(tempUri);
  }

  /**
   * The temp URI is built from the request type, the cursor position and a random id, so concurrent
   * requests never share one stored source. A null position falls back to 0-0 so a URI can still
   * be built.
   */
  private URI createTempUri(String messageType, Position position) {
    Position pos = position == null ? new Position(0, 0) : position;
    return URI.create(String.format("file:///AnonApex/%s/%d-%d/%s", messageType, pos.getLine(),
        pos.getCharacter(), UUID.randomUUID()));
  }

}
