/*
 * Stores one field of an indexed type as a database record holding an owning type, a link to the
 * field's type id and three strings. The owner is set in the constructor. Name, modifiers, member
 * type and type id are set afterwards through setters, each writing straight to the record at this
 * address.
 */
package apex.jorje.lsp.impl.index.node;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.db.IString;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.FieldString;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * A field or property of an indexed type; it is deleted with the type.
 */
public class ApexField extends NdNode {
    public static final StructDef<ApexField> type;
    static final FieldManyToOne<ApexType> OWNER;
    static final FieldManyToOne<ApexTypeId> TYPE;
    private static final FieldString FIELD_NAME;
    private static final FieldString MODIFIERS;
    private static final FieldString MEMBER_TYPE;

    static {
        type = StructDef.create(ApexField.class, NdNode.type);
        // With the owner link, deleting the type deletes the field; TYPE is a plain reference
        // listed among the type id's uses as a field type.
        OWNER = FieldManyToOne.createOwner(ApexField.type, ApexType.FIELDS);
        TYPE = FieldManyToOne.create(ApexField.type, ApexTypeId.USED_AS_FIELD_TYPE);
        // The three strings are laid out in this order and closed by done(); SObjectField builds
        // on this layout and adds its own bytes.
        FIELD_NAME = ApexField.type.addString();
        MODIFIERS = ApexField.type.addString();
        MEMBER_TYPE = ApexField.type.addString();
        ApexField.type.done();
    }

    /**
     * Wraps an existing record, as when a stored field is read back.
     */
    public ApexField(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * Allocates a new record and links it to its owner first; the caller then fills the other
     * values with the setters.
     */
    public ApexField(ApexType owner) {
        super(owner.getNd());
        OWNER.put(this.getNd(), this.address, owner);
    }

    public IString getFieldName() {
        return FIELD_NAME.get(this.getNd(), this.address);
    }

    public void setFieldName(String fieldName) {
        FIELD_NAME.put(this.getNd(), this.address, fieldName);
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

    public void setMemberType(String memberType) {
        MEMBER_TYPE.put(this.getNd(), this.address, memberType);
    }

    public ApexTypeId getType() {
        return TYPE.get(this.getNd(), this.address);
    }

    public void setType(ApexTypeId typeId) {
        TYPE.put(this.getNd(), this.address, typeId);
    }
}
