package apex.jorje.lsp.impl.utils;

/**
 * What the indexer must do with one source file.
 */
public enum ApexIndexerOperationEnum {
    /**
     * The file's index entries are left as they are.
     */
    NO_CHANGE,
    CREATE,
    UPDATE,
    DELETE
}
