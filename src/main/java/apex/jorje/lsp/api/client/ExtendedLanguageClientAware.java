package apex.jorje.lsp.api.client;

/**
 * Implemented by the server so the launcher can hand it the remote client.
 */
public interface ExtendedLanguageClientAware {
    /**
     * launch calls this before it returns, so before listening starts.
     */
    void connect(ExtendedLanguageClient client);
}
