package apex.jorje.lsp.impl.typings;

import apex.jorje.lsp.Configuration;

/**
 * The text of one TypeScript definition file and the kind of unit it describes.
 */
public class TypeDefinitionModule {
    public enum Kind {
        /**
         * Each kind carries its own folder; a new kind needs its own folder constant.
         */
        SOBJECT(Configuration.TYPINGS_FOR_SOBJECT_STORAGE_LOCATION);

        private final String folder;

        Kind(String folder) {
            this.folder = folder;
        }

        /**
         * The folder under the typings root that holds modules of this kind.
         */
        public String getFolder() {
            return folder;
        }
    }

    private final String fileName;
    private final String content;
    private final Kind kind;

    public TypeDefinitionModule(String fileName, String content, Kind kind) {
        this.fileName = fileName;
        this.content = content;
        this.kind = kind;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContent() {
        return content;
    }

    public Kind getKind() {
        return kind;
    }
}
