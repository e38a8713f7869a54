package apex.jorje.lsp;

import apex.jorje.data.Locations;
import apex.jorje.lsp.api.client.ExtendedLanguageClient;
import apex.jorje.lsp.impl.ApexLanguageServerModule;
import apex.jorje.lsp.impl.services.ApexLanguageServer;

import com.google.inject.Guice;
import com.google.inject.Stage;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

import org.eclipse.lsp4j.jsonrpc.Launcher;

/**
 * Starts the server on stdin/stdout, or on a socket to this machine when
 * {@code -Dapex-lsp.port=N} is given, and exits when the connection ends.
 */
public final class ApexLanguageServerLauncher {
    private ApexLanguageServerLauncher() {
    }

    public static void main(String[] args) throws Exception {
        // stdout carries JSON-RPC only; anything printed goes to stderr.
        final PrintStream stdout = System.out;
        // Stdout was saved above for the protocol; from here on, stray prints cannot corrupt it.
        System.setOut(System.err);
        // Runs before the injector, so anything built during setup already sees this setting.
        Locations.useIndexFactory();
        // In the DEVELOPMENT stage Guice builds singletons only on first use.
        final ApexLanguageServer server = Guice.createInjector(Stage.DEVELOPMENT, new ApexLanguageServerModule())
                .getInstance(ApexLanguageServer.class);
        // Null when the property is unset or not a number; either way the server falls back to
        // stdin and stdout.
        final Integer port = Integer.getInteger(Configuration.LAUNCHER_PORT_PARAM);
        if (port == null) {
            // get() blocks until the connection ends.
            launch(server, System.in, stdout).startListening().get();
        } else {
            // The server dials out to a client already listening on this machine; the socket
            // closes once listening ends.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                launch(server, socket.getInputStream(), socket.getOutputStream()).startListening().get();
            }
        }
        // Exits even if threads that are not daemons are still running.
        System.exit(0);
    }

    /**
     * Connects the server to the client at the other end of the streams.
     */
    public static Launcher<ExtendedLanguageClient> launch(ApexLanguageServer server, InputStream in,
            OutputStream out) {
        final Launcher<ExtendedLanguageClient> launcher = new Launcher.Builder<ExtendedLanguageClient>()
                .setLocalService(server)
                .setRemoteInterface(ExtendedLanguageClient.class)
                .setInput(in)
                .setOutput(out)
                .create();
        // The proxy is handed over before listening starts, so the server can reach the client
        // from the first message.
        server.connect(launcher.getRemoteProxy());
        return launcher;
    }
}
