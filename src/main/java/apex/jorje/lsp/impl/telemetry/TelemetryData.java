package apex.jorje.lsp.impl.telemetry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One telemetry event, sent to the client as the JSON form of this object.
 */
public class TelemetryData {
    private final String eventName;
    /**
     * Insertion order is kept. Adding a name again replaces its value but keeps its first
     * position.
     */
    private final Map<String, Long> measures = new LinkedHashMap<>();
    private String exception;
    private Long executionTime;

    public TelemetryData(String eventName) {
        this.eventName = eventName;
    }

    public void add(String name, long value) {
        measures.put(name, value);
    }

    /**
     * Only the last exception is kept, as its toString text without a stack trace.
     */
    public void add(Exception e) {
        exception = e.toString();
    }

    public void addExecutionTime(long milliseconds) {
        executionTime = milliseconds;
    }
}
