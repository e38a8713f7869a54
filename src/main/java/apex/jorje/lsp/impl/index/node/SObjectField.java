package apex.jorje.lsp.impl.index.node;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.field.FieldByte;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * A field of an sObject, with its primary-key flag and its category code.
 */
public class SObjectField extends ApexField {
    public static final StructDef<SObjectField> type;
    private static final FieldByte IS_PRIMARY_KEY;
    private static final FieldByte CATEGORY;

    static {
        // Built on ApexField.type, so these two bytes follow ApexField's fields. Adding a field
        // there moves them.
        type = StructDef.create(SObjectField.class, ApexField.type);
        IS_PRIMARY_KEY = SObjectField.type.addByte();
        CATEGORY = SObjectField.type.addByte();
        SObjectField.type.done();
    }

    public SObjectField(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * Added to the owner's field list like a plain ApexField. Both flags read 0 until they are
     * set.
     */
    public SObjectField(ApexType owner) {
        super(owner);
    }

    public boolean isPrimaryKey() {
        // Any non-zero byte reads as true.
        return IS_PRIMARY_KEY.get(this.getNd(), this.address) != 0;
    }

    public void setIsPrimaryKey(boolean isPrimaryKey) {
        IS_PRIMARY_KEY.put(this.getNd(), this.address, (byte) (isPrimaryKey ? 1 : 0));
    }

    /**
     * The code of the field's category, as the compiler's category enum numbers it.
     */
    public byte getCategory() {
        return CATEGORY.get(this.getNd(), this.address);
    }

    public void setCategory(byte category) {
        CATEGORY.put(this.getNd(), this.address, category);
    }
}
