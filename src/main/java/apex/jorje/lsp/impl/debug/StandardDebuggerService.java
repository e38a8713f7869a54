package apex.jorje.lsp.impl.debug;

import apex.jorje.lsp.api.debug.DebuggerService;

/**
 * The debugger delegate; it serves no request.
 */
public class StandardDebuggerService implements DebuggerService {
}
