package apex.jorje.lsp.impl.clients;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.FileEvent;

/**
 * Adapts what the editor client sends to the forms the server uses.
 */
public final class VSCode {
    private VSCode() {
    }

    /**
     * Rewrites each file URI to the form the indexer stores ({@code path.toUri().normalize()}); the
     * client encodes some characters (such as a drive letter's colon) that the server does not.
     */
    public static Collection<FileEvent> standardizeFileEvents(List<FileEvent> fileEvents) {
        // Returns a new list; event types are kept and the input list is left as it was.
        return fileEvents.stream()
                .map(event -> new FileEvent(standardize(event.getUri()), event.getType()))
                .collect(Collectors.toList());
    }

    private static String standardize(String uri) {
        // Throws IllegalArgumentException when the client's string is not a valid URI.
        final URI parsed = URI.create(uri);
        // URIs of other schemes pass through unchanged.
        return "file".equals(parsed.getScheme())
                ? Paths.get(parsed).toUri().normalize().toString()
                : uri;
    }
}
