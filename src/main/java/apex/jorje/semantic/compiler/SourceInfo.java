package apex.jorje.semantic.compiler;

import apex.common.tuple.IntPair;

import java.util.Map;

/**
 * The compile settings of a source that the semantic checks read.
 */
public interface SourceInfo {
    boolean isTrusted();

    boolean isFileBased();

    boolean isMocked();

    boolean supportsLongTopLevelIdentifier();

    OldVersionProvider getVersionProvider();

    /**
     * Keys are Namespace objects, so a lookup here matches a namespace name regardless of its
     * case.
     */
    Map<Namespace, StructuredVersion> getReferencedPackageVersions();

    Map<IntPair, StructuredVersionRange> getExportedPackageVersions();

    Map<IntPair, Map<String, StructuredVersion>> getInterfacePackageVersions();
}
