package apex.jorje.lsp.api.telemetry;

import apex.jorje.lsp.impl.telemetry.TelemetryData;

/**
 * Sends telemetry events to the client. Called from finally blocks, so it never throws.
 */
public interface TelemetryHandler {
    void send(TelemetryData data);
}
