package apex.jorje.lsp.api.debug;

/**
 * The JSON-RPC delegate for debugger requests; the code gives it no request.
 */
public interface DebuggerService {
}
