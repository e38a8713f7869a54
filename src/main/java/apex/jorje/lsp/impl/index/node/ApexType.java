/*
 * Stores one type definition as a database record that links a type id to the resource file it was
 * indexed from and holds its methods and fields as child lists. The constructor writes the file
 * and type id links. Modifiers, unit type and the sObject flag follow through setters. The list
 * getters read the children that method and field records attached through their own owner links.
 */
package apex.jorje.lsp.impl.index.node;

import java.util.List;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.db.IString;
import org.eclipse.jdt.internal.core.nd.field.FieldByte;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.FieldOneToMany;
import org.eclipse.jdt.internal.core.nd.field.FieldString;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * The definition of a type as indexed from one resource file. It is deleted with its file, and its
 * methods and fields are deleted with it.
 */
public class ApexType extends NdNode {
    public static final StructDef<ApexType> type;
    static final FieldManyToOne<ApexTypeId> TYPE_ID;
    static final FieldManyToOne<ApexResourceFile> FILE;
    static final FieldOneToMany<ApexMethod> METHODS;
    static final FieldOneToMany<ApexField> FIELDS;
    private static final FieldString MODIFIERS;
    private static final FieldString UNIT_TYPE;
    private static final FieldByte IS_SOBJECT;

    static {
        type = StructDef.create(ApexType.class, NdNode.type);
        // Plain link to the shared type id, which lists each definition under its TYPE list; the
        // file link below is the owner.
        TYPE_ID = FieldManyToOne.create(ApexType.type, ApexTypeId.TYPE);
        FILE = FieldManyToOne.createOwner(ApexType.type, ApexResourceFile.TYPES);
        // These lists are filled from the child side: each ApexMethod or ApexField sets its owner
        // link and then appears here.
        METHODS = FieldOneToMany.create(ApexType.type, ApexMethod.DEFINING_TYPE);
        FIELDS = FieldOneToMany.create(ApexType.type, ApexField.OWNER);
        MODIFIERS = ApexType.type.addString();
        UNIT_TYPE = ApexType.type.addString();
        // The sObject flag takes one byte.
        IS_SOBJECT = ApexType.type.addByte();
        ApexType.type.done();
    }

    public ApexType(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * Makes a new record in the file's database and sets both links, so a type indexed again from
     * the same file gets a fresh record.
     */
    public ApexType(ApexResourceFile file, ApexTypeId typeId) {
        super(file.getNd());
        FILE.put(this.getNd(), this.address, file);
        TYPE_ID.put(this.getNd(), this.address, typeId);
    }

    public ApexTypeId getTypeId() {
        return TYPE_ID.get(this.getNd(), this.address);
    }

    public ApexResourceFile getFile() {
        return FILE.get(this.getNd(), this.address);
    }

    public List<ApexMethod> getMethods() {
        return METHODS.asList(this.getNd(), this.address);
    }

    public List<ApexField> getFields() {
        return FIELDS.asList(this.getNd(), this.address);
    }

    /**
     * Lower-case modifier names separated by single spaces.
     */
    public IString getModifiers() {
        return MODIFIERS.get(this.getNd(), this.address);
    }

    public void setModifiers(String modifiers) {
        MODIFIERS.put(this.getNd(), this.address, modifiers);
    }

    /**
     * The name of the compiler's unit type constant, such as CLASS or TRIGGER.
     */
    public IString getUnitType() {
        return UNIT_TYPE.get(this.getNd(), this.address);
    }

    public void setUnitType(String unitType) {
        UNIT_TYPE.put(this.getNd(), this.address, unitType);
    }

    public boolean isSObject() {
        // Any nonzero byte reads as true; setIsSObject writes only 0 or 1.
        return IS_SOBJECT.get(this.getNd(), this.address) != 0;
    }

    public void setIsSObject(boolean isSObject) {
        IS_SOBJECT.put(this.getNd(), this.address, (byte) (isSObject ? 1 : 0));
    }
}
