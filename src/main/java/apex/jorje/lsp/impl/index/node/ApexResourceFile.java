/*
 * Represents one indexed source in the Nd index, found by filename through the FILES index. It
 * owns the types, references and class-interface junctions recorded from that source, and each of
 * those points back through its own FILE link. It also keeps the last scan time, an error flag, a
 * file-based flag, and the source size stored as text.
 */
package apex.jorje.lsp.impl.index.node;

import apex.jorje.lsp.impl.index.ApexIndex;

import java.util.List;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.db.IString;
import org.eclipse.jdt.internal.core.nd.field.FieldInt;
import org.eclipse.jdt.internal.core.nd.field.FieldLong;
import org.eclipse.jdt.internal.core.nd.field.FieldOneToMany;
import org.eclipse.jdt.internal.core.nd.field.FieldSearchKey;
import org.eclipse.jdt.internal.core.nd.field.FieldString;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

public class ApexResourceFile extends ApexTreeNode {
    public static final StructDef<ApexResourceFile> type;
    public static final FieldLong TIME_LAST_SCANNED;
    public static final FieldSearchKey<ApexIndex> FILENAME;
    /**
     * Kept as text, and getFileSize reads an empty string as no size.
     */
    public static final FieldString FILE_SIZE;
    static final FieldOneToMany<ApexType> TYPES;
    static final FieldOneToMany<ApexReference> REFERENCES;
    static final FieldOneToMany<ApexClassInterfaceJunction> JUNCTIONS;
    private static final FieldInt ERRORS;
    /**
     * Holds 1 when the record is file based and 0 otherwise, as written by setFileBased.
     */
    private static final FieldInt FILE_TYPE;
    private static final int NUM_TYPES_TO_INLINE = 16;
    private static final int NUM_REFERENCES_TO_INLINE = 16;
    private static final int NUM_JUNCTIONS_TO_INLINE = 16;

    static {
        type = StructDef.create(ApexResourceFile.class, ApexTreeNode.type);
        // The third argument is how many entries each list keeps inline in the record before using
        // separate storage.
        TYPES = FieldOneToMany.create(ApexResourceFile.type, ApexType.FILE, NUM_TYPES_TO_INLINE);
        REFERENCES = FieldOneToMany.create(ApexResourceFile.type, ApexReference.FILE, NUM_REFERENCES_TO_INLINE);
        JUNCTIONS = FieldOneToMany.create(ApexResourceFile.type, ApexClassInterfaceJunction.FILE, NUM_JUNCTIONS_TO_INLINE);
        TIME_LAST_SCANNED = ApexResourceFile.type.addLong();
        FILENAME = FieldSearchKey.create(ApexResourceFile.type, ApexIndex.FILES);
        FILE_TYPE = ApexResourceFile.type.addInt();
        ERRORS = ApexResourceFile.type.addInt();
        FILE_SIZE = ApexResourceFile.type.addString();
        ApexResourceFile.type.done();
    }

    public ApexResourceFile(Nd nd, long address) {
        super(nd, address);
    }

    public ApexResourceFile(Nd nd) {
        super(nd, null);
    }

    /**
     * Lists the ApexType records whose FILE link points at this file, read from the store on each
     * call.
     */
    public List<ApexType> getTypes() {
        return ApexResourceFile.TYPES.asList(this.getNd(), this.address);
    }

    public IString getFilename() {
        return ApexResourceFile.FILENAME.get(this.getNd(), this.address);
    }

    public void setFilename(String filename) {
        ApexResourceFile.FILENAME.put(this.getNd(), this.address, filename);
    }

    public long getTimeLastScanned() {
        return ApexResourceFile.TIME_LAST_SCANNED.get(this.getNd(), this.address);
    }

    public void setTimeLastScanned(long timeLastScanned) {
        ApexResourceFile.TIME_LAST_SCANNED.put(this.getNd(), this.address, timeLastScanned);
    }

    /**
     * The size in bytes of the scanned source; -1 when none was kept.
     */
    public long getFileSize() {
        // For example, setFileSize(2048) stores "2048", which reads back as 2048, and a stored
        // "-1" reads back as -1 just like an empty value. Any non-numeric text would make
        // parseLong throw NumberFormatException.
        final String fileSize = ApexResourceFile.FILE_SIZE.get(this.getNd(), this.address).getString();
        return fileSize.isEmpty() ? -1 : Long.parseLong(fileSize);
    }

    public void setFileSize(long fileSize) {
        ApexResourceFile.FILE_SIZE.put(this.getNd(), this.address, Long.toString(fileSize));
    }

    public void setError(boolean hasError) {
        ApexResourceFile.ERRORS.put(this.getNd(), this.address, hasError ? 1 : 0);
    }

    public boolean isFileBased() {
        return ApexResourceFile.FILE_TYPE.get(this.getNd(), this.address) != 0;
    }

    public void setFileBased(boolean isFileBased) {
        ApexResourceFile.FILE_TYPE.put(this.getNd(), this.address, isFileBased ? 1 : 0);
    }

    /**
     * Tests for exactly 1, the value setError writes for true, whereas isFileBased treats any
     * non-zero value as true.
     */
    public boolean hasError() {
        return ApexResourceFile.ERRORS.get(this.getNd(), this.address) == 1;
    }
}
