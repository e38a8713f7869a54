/*
 * Holds a piece of source text together with the settings that govern compiling it: version,
 * namespace, trust and file-based flags, package id, and package version maps. Instances come only
 * from Builder, whose build hands the builder to the private constructor, and no setters exist
 * afterwards. copy seeds a fresh builder from an existing instance so a variant can be built,
 * though the seed carries only part of the state.
 */
package apex.jorje.semantic.compiler;

import apex.common.tuple.IntPair;
import apex.jorje.semantic.common.SfdcCalled;
import apex.jorje.services.Version;

import com.google.common.collect.MoreMaps;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class SourceFile implements SourceInfo {

    private final String body;
    private final Version version;
    private final Namespace namespace;
    private final boolean isTrusted;
    private final boolean isFileBased;
    private final boolean isMocked;
    private final boolean supportsLongTopLevelIdentifier;
    private final String allPackageId;
    /**
     * Character count reported to callers; it equals the body length unless the builder set it
     * explicitly.
     */
    private final int lengthWithComments;
    private final String knownName;
    private final OldVersionProvider oldVersionProvider;

    private final Map<Namespace, StructuredVersion> referencedPackageVersions;
    private final Map<IntPair, StructuredVersionRange> exportedPackageVersions;
    private final Map<IntPair, Map<String, StructuredVersion>> interfacePackageVersions;

    private SourceFile(Builder builder) {
        this.body = builder.body;
        this.version = builder.version;
        this.namespace = builder.namespace;
        this.isTrusted = builder.isTrusted;
        this.isFileBased = builder.isFileBased;
        this.isMocked = builder.isMocked;
        this.supportsLongTopLevelIdentifier = builder.supportsLongTopLevelIdentifier;
        this.allPackageId = builder.allPackageId;
        // An unset length falls back to the body length: body "abc" with no setLengthWithComments
        // gives 3. A null body would throw here.
        this.lengthWithComments = builder.lengthWithComments.orElse(this.body.length());
        this.knownName = builder.knownName;
        this.referencedPackageVersions = builder.referencedPackageVersions;
        this.exportedPackageVersions = builder.exportedPackageVersions;
        this.interfacePackageVersions = builder.interfacePackageVersions;
        this.oldVersionProvider = builder.oldVersionProvider;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getLengthWithComments() {
        return lengthWithComments;
    }

    public String getBody() {
        return body;
    }

    public Version getVersion() {
        return version;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    @Override
    public boolean isTrusted() {
        return isTrusted;
    }

    @Override
    public boolean isFileBased() {
        return isFileBased;
    }

    @Override
    public boolean isMocked() {
        return isMocked;
    }

    @Override
    public boolean supportsLongTopLevelIdentifier() {
        // File-based sources always report support for long top-level identifiers, whatever the
        // builder flag says.
        return supportsLongTopLevelIdentifier || isFileBased;
    }

    @Override
    public OldVersionProvider getVersionProvider() {
        return oldVersionProvider;
    }

    @Override
    public Map<Namespace, StructuredVersion> getReferencedPackageVersions() {
        return referencedPackageVersions;
    }

    @Override
    public Map<IntPair, StructuredVersionRange> getExportedPackageVersions() {
        return exportedPackageVersions;
    }

    @Override
    public Map<IntPair, Map<String, StructuredVersion>> getInterfacePackageVersions() {
        return interfacePackageVersions;
    }

    public String getAllPackageId() {
        return allPackageId;
    }

    @Override
    public String toString() {
        // Returns the raw source text, so printing an instance prints its body.
        return body;
    }

    public String getKnownName() {
        return knownName;
    }

    public Builder copy() {
        // Starts a new builder through setSeed; see there for which fields carry over.
        return new Builder().setSeed(this);
    }

    /**
     * Mutable collector of SourceFile fields whose setters return the builder for chaining; each
     * build call makes a new instance from the current state.
     */
    public static class Builder {
        private String body;
        private Version version;
        private Namespace namespace;
        private boolean isTrusted;
        private boolean isFileBased;
        private boolean isMocked;
        private boolean supportsLongTopLevelIdentifier;
        private String allPackageId;
        /**
         * Empty means the length is taken from the body when the instance is built.
         */
        private Optional<Integer> lengthWithComments;
        private String knownName;
        private Map<Namespace, StructuredVersion> referencedPackageVersions;
        private Map<IntPair, StructuredVersionRange> exportedPackageVersions;
        private Map<IntPair, Map<String, StructuredVersion>> interfacePackageVersions;
        private OldVersionProvider oldVersionProvider;

        /**
         * Defaults are an empty body, the current version, the empty namespace, untrusted, not
         * file based, no package id and empty version maps. Fields not set here keep Java
         * defaults, so isMocked and supportsLongTopLevelIdentifier start false and
         * oldVersionProvider starts null.
         */
        public Builder() {
            this.body = "";
            this.version = Version.CURRENT;
            this.namespace = Namespaces.EMPTY;
            this.isTrusted = false;
            this.isFileBased = false;
            this.allPackageId = null;
            this.lengthWithComments = Optional.empty();
            this.knownName = "";
            this.referencedPackageVersions = Collections.emptyMap();
            this.exportedPackageVersions = Collections.emptyMap();
            this.interfacePackageVersions = Collections.emptyMap();
        }

        public SourceFile build() {
            // Checked only when assertions are enabled: the condition reduces to "not file based,
            // or trusted", so file based with untrusted is the one combination rejected.
            assert isFileBased == isTrusted || !isFileBased : "source cannot be file based and not trusted";
            return new SourceFile(this);
        }

        Builder setSeed(SourceFile sourceFile) {
            // Copies only allPackageId, trust, the file-based flag, namespace, body, version and
            // knownName. Mocked, long-identifier support, lengthWithComments, the three version
            // maps and oldVersionProvider keep this builder's values, which after copy are the
            // defaults, so a copied length is recomputed from the body.
            this.allPackageId = sourceFile.allPackageId;
            this.isTrusted = sourceFile.isTrusted;
            this.isFileBased = sourceFile.isFileBased;
            this.namespace = sourceFile.namespace;
            this.body = sourceFile.body;
            this.version = sourceFile.version;
            this.knownName = sourceFile.knownName;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setVersion(Version version) {
            this.version = version;
            return this;
        }

        public Builder setReferencedPackageVersions(Map<Namespace, StructuredVersion> referencedPackageVersions) {
            this.referencedPackageVersions = MoreMaps.toEmptyMap(referencedPackageVersions);
            return this;
        }

        public Builder setExportedPackageVersions(Map<IntPair, StructuredVersionRange> exportedPackageVersions) {
            this.exportedPackageVersions = MoreMaps.toEmptyMap(exportedPackageVersions);
            return this;
        }

        public Builder setInterfacePackageVersions(Map<IntPair, Map<String, StructuredVersion>> interfacePackageVersions) {
            this.interfacePackageVersions = MoreMaps.toEmptyMap(interfacePackageVersions);
            return this;
        }

        public Builder setNamespace(Namespace namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder setTrusted(boolean trusted) {
            this.isTrusted = trusted;
            return this;
        }

        public Builder setFileBased(boolean fileBased) {
            // Setting this to true needs setTrusted(true) as well, or the assertion in build fails
            // when enabled.
            this.isFileBased = fileBased;
            return this;
        }

        @SfdcCalled
        public Builder setMocked(boolean mocked) {
            this.isMocked = mocked;
            return this;
        }

        @SfdcCalled
        public Builder setSupportsLongTopLevelIdentifier(boolean supportsLongTopLevelIdentifier) {
            this.supportsLongTopLevelIdentifier = supportsLongTopLevelIdentifier;
            return this;
        }

        public Builder setAllPackageId(String allPackageId) {
            this.allPackageId = allPackageId;
            return this;
        }

        public Builder setLengthWithComments(int lengthWithComments) {
            // Replaces the body-length default used at build time; the value is not checked
            // against the body.
            this.lengthWithComments = Optional.of(lengthWithComments);
            return this;
        }

        public Builder setKnownName(String knownName) {
            this.knownName = knownName;
            return this;
        }

        @SfdcCalled
        public Builder setOldVersionProvider(OldVersionProvider oldVersionProvider) {
            this.oldVersionProvider = oldVersionProvider;
            return this;
        }

    }

}
