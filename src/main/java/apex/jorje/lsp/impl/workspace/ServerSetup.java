/*
 * Mutable holder for three startup settings (a root path, an ExtendedLanguageClient and an
 * embedded SOQL completion flag), set and read through plain accessors with no validation.
 */
package apex.jorje.lsp.impl.workspace;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;

public class ServerSetup {
    private String rootPath;
    private ExtendedLanguageClient languageClient;
    /**
     * Defaults to false, so embedded SOQL completion stays off unless the setter is called.
     */
    private boolean enableEmbeddedSoqlCompletion = false;

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public ExtendedLanguageClient getLanguageClient() {
        return languageClient;
    }

    public void setLanguageClient(ExtendedLanguageClient languageClient) {
        this.languageClient = languageClient;
    }

    public boolean isEnableEmbeddedSoqlCompletion() {
        return enableEmbeddedSoqlCompletion;
    }

    public void setEnableEmbeddedSoqlCompletion(boolean enableEmbeddedSoqlCompletion) {
        this.enableEmbeddedSoqlCompletion = enableEmbeddedSoqlCompletion;
    }
}
