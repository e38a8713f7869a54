/*
 * Records one occurrence of a symbol name at a position in an indexed file, searchable by that
 * name through the REFERENCES_BY_TARGET_SYMBOL index. Each reference is owned by its
 * ApexResourceFile through FILE, which is paired with the file's REFERENCES list. Implementing
 * Location lets a stored reference be passed straight to code that expects a source position, and
 * each getter reads from the record.
 */
package apex.jorje.lsp.impl.index.node;

import apex.jorje.data.Location;
import apex.jorje.lsp.impl.index.ApexIndex;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.db.IString;
import org.eclipse.jdt.internal.core.nd.field.FieldInt;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.FieldSearchKey;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

public class ApexReference extends NdNode implements Location {
    public static final StructDef<ApexReference> type;
    public static final FieldSearchKey<ApexIndex> SYMBOL_NAME;
    static final FieldManyToOne<ApexResourceFile> FILE;
    static final FieldInt LINE;
    static final FieldInt COLUMN;
    static final FieldInt START_INDEX;
    static final FieldInt END_INDEX;

    static {
        type = StructDef.create(ApexReference.class, NdNode.type);
        SYMBOL_NAME = FieldSearchKey.create(ApexReference.type, ApexIndex.REFERENCES_BY_TARGET_SYMBOL);
        FILE = FieldManyToOne.createOwner(ApexReference.type, ApexResourceFile.REFERENCES);
        LINE = ApexReference.type.addInt();
        COLUMN = ApexReference.type.addInt();
        START_INDEX = ApexReference.type.addInt();
        END_INDEX = ApexReference.type.addInt();
        ApexReference.type.done();
    }

    public ApexReference(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * The arguments are line, column, start index and end index in that order, which is how the
     * Location overload below passes them.
     */
    public ApexReference(Nd nd, ApexResourceFile resourceFile, String symbolName, int line, int column, int startIndex, int endIndex) {
        super(nd);
        FILE.put(nd, this.address, resourceFile);
        SYMBOL_NAME.put(nd, this.address, symbolName);
        LINE.put(nd, this.address, line);
        START_INDEX.put(nd, this.address, startIndex);
        END_INDEX.put(nd, this.address, endIndex);
        COLUMN.put(nd, this.address, column);
    }

    /**
     * Copies the four coordinates out of location when the reference is built, so later changes to
     * that object are not seen.
     */
    public ApexReference(Nd nd, ApexResourceFile resourceFile, String symbolName, Location location) {
        this(nd, resourceFile, symbolName, location.getLine(), location.getColumn(), location.getStartIndex(), location.getEndIndex());
    }

    public IString getSymbolName() {
        return SYMBOL_NAME.get(this.getNd(), this.address);
    }

    /**
     * The reference stores no path of its own; this returns the filename key of the owning file,
     * reached through FILE.
     */
    public IString getDocUri() {
        ApexResourceFile doc = FILE.get(this.getNd(), this.address);
        return doc.getFilename();
    }

    public int getStartIndex() {
        return START_INDEX.get(this.getNd(), this.address);
    }

    public int getEndIndex() {
        return END_INDEX.get(this.getNd(), this.address);
    }

    public int getLine() {
        return LINE.get(this.getNd(), this.address);
    }

    public int getColumn() {
        return COLUMN.get(this.getNd(), this.address);
    }
}
