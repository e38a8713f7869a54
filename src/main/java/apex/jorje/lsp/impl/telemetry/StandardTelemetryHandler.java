/*
 * Forwards telemetry events to the language client. The client is looked up through a provider
 * each time an event is sent, not stored. Any runtime failure while sending is logged as a warning
 * and never reaches the caller, so reporting telemetry cannot break the operation being measured.
 */
package apex.jorje.lsp.impl.telemetry;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each event as a telemetry/event notification once a client is connected; drops it before.
 */
@Singleton
public class StandardTelemetryHandler implements TelemetryHandler {
    private static final Logger logger = LoggerFactory.getLogger(StandardTelemetryHandler.class);

    private final Provider<ServerSetup> serverSetupProvider;

    @Inject
    public StandardTelemetryHandler(Provider<ServerSetup> serverSetupProvider) {
        this.serverSetupProvider = serverSetupProvider;
    }

    @Override
    public void send(TelemetryData data) {
        try {
            // Looked up on every call, so a client set on the server setup after this singleton
            // was built is still found.
            final ExtendedLanguageClient client = serverSetupProvider.get().getLanguageClient();
            if (client != null) {
                client.telemetryEvent(data);
            }
        } catch (RuntimeException e) {
            logger.warn("Failed to send telemetry", e);
        }
    }
}
