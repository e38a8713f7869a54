/*
 * Stores one Apex method as a record in an Nd index database, reading and writing each property
 * directly at the record's address rather than in Java fields. A new method is created under its
 * defining type, which owns it through the METHODS list. Its source location is written once at
 * creation, while the name, modifiers, constructor flag and return type are set afterwards. The
 * name is a search key in the METHODS index. setIsTest copies the stored name into a second key in
 * the TEST_METHODS index, so the name must be set first.
 */
package apex.jorje.lsp.impl.index.node;

import apex.jorje.data.Location;
import apex.jorje.lsp.impl.index.ApexIndex;

import java.util.List;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.db.IString;
import org.eclipse.jdt.internal.core.nd.field.FieldByte;
import org.eclipse.jdt.internal.core.nd.field.FieldInt;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.FieldOneToMany;
import org.eclipse.jdt.internal.core.nd.field.FieldSearchKey;
import org.eclipse.jdt.internal.core.nd.field.FieldString;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

public class ApexMethod extends NdNode {
    public static final StructDef<ApexMethod> type;
    public static final FieldSearchKey<ApexIndex> METHOD_NAME;
    public static final FieldSearchKey<ApexIndex> TEST_METHOD;
    static final FieldManyToOne<ApexType> DEFINING_TYPE;
    static final FieldOneToMany<ApexMethodParameter> PARAMETERS;
    static final FieldManyToOne<ApexTypeId> RETURN_TYPE;
    private static final FieldByte IS_CONSTRUCTOR;
    private static final FieldString MODIFIERS;
    private static final FieldInt DEFINITION_START_INDEX;
    private static final FieldInt DEFINITION_END_INDEX;
    private static final FieldInt DEFINITION_LINE;
    private static final FieldInt DEFINITION_COLUMN;
    private ApexTypeId returnType;

    static {
        // Each create or add call appends a slot to the record layout in this order, and done()
        // closes the layout; reordering or inserting fields changes where stored records are read
        // from.
        type = StructDef.create(ApexMethod.class, NdNode.type);
        // This is the owner link paired with ApexType.METHODS, so the new method shows up in its
        // defining type's method list.
        DEFINING_TYPE = FieldManyToOne.createOwner(ApexMethod.type, ApexType.METHODS);
        PARAMETERS = FieldOneToMany.create(ApexMethod.type, ApexMethodParameter.OWNER);
        RETURN_TYPE = FieldManyToOne.create(ApexMethod.type, ApexTypeId.USED_AS_RETURN_TYPE);
        METHOD_NAME = FieldSearchKey.create(ApexMethod.type, ApexIndex.METHODS);
        TEST_METHOD = FieldSearchKey.create(ApexMethod.type, ApexIndex.TEST_METHODS);
        IS_CONSTRUCTOR = ApexMethod.type.addByte();
        MODIFIERS = ApexMethod.type.addString();
        DEFINITION_START_INDEX = ApexMethod.type.addInt();
        DEFINITION_END_INDEX = ApexMethod.type.addInt();
        DEFINITION_LINE = ApexMethod.type.addInt();
        DEFINITION_COLUMN = ApexMethod.type.addInt();
        ApexMethod.type.done();
    }

    /**
     * Wraps a record that already exists at address and writes nothing.
     */
    public ApexMethod(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * Allocates the record in the defining type's database and fixes its location; there are no
     * setters for the location, so it can't change afterwards.
     */
    public ApexMethod(ApexType definingType, Location loc) {
        super(definingType.getNd());
        DEFINING_TYPE.put(this.getNd(), this.address, definingType);
        DEFINITION_START_INDEX.put(this.getNd(), this.address, loc.getStartIndex());
        DEFINITION_END_INDEX.put(this.getNd(), this.address, loc.getEndIndex());
        DEFINITION_LINE.put(this.getNd(), this.address, loc.getLine());
        DEFINITION_COLUMN.put(this.getNd(), this.address, loc.getColumn());
    }

    public IString getMethodName() {
        return METHOD_NAME.get(this.getNd(), this.address);
    }

    public void setMethodName(String methodName) {
        METHOD_NAME.put(this.getNd(), this.address, methodName);
    }

    /**
     * Nothing clears this flag, and isConstructor treats any positive byte as true.
     */
    public void setIsConstructor() {
        IS_CONSTRUCTOR.put(this.getNd(), this.address, (byte) 1);
    }

    public boolean isConstructor() {
        return IS_CONSTRUCTOR.get(this.getNd(), this.address) > 0;
    }

    public IString getModifiers() {
        return MODIFIERS.get(this.getNd(), this.address);
    }

    public void setModifiers(String modifiers) {
        MODIFIERS.put(this.getNd(), this.address, modifiers);
    }

    public ApexTypeId getReturnType() {
        return RETURN_TYPE.get(this.getNd(), this.address);
    }

    public void setReturnType(ApexTypeId returnType) {
        RETURN_TYPE.put(this.getNd(), this.address, returnType);
    }

    /**
     * Lists the ApexMethodParameter records whose OWNER link points at this method.
     */
    public List<ApexMethodParameter> getParameters() {
        return PARAMETERS.asList(this.getNd(), this.address);
    }

    /**
     * The returned view reads each coordinate from the record on every call instead of copying the
     * values now.
     */
    public Location getLocation() {
        return new Location() {
            public int getStartIndex() {
                return ApexMethod.DEFINITION_START_INDEX.get(ApexMethod.this.getNd(), ApexMethod.this.address);
            }

            public int getEndIndex() {
                return ApexMethod.DEFINITION_END_INDEX.get(ApexMethod.this.getNd(), ApexMethod.this.address);
            }

            public int getLine() {
                return ApexMethod.DEFINITION_LINE.get(ApexMethod.this.getNd(), ApexMethod.this.address);
            }

            public int getColumn() {
                return ApexMethod.DEFINITION_COLUMN.get(ApexMethod.this.getNd(), ApexMethod.this.address);
            }
        };
    }

    /**
     * Reads the name stored at the time of the call, so it must follow setMethodName; renaming the
     * method later does not update this separate test key.
     */
    public void setIsTest() {
        TEST_METHOD.put(this.getNd(), this.address, this.getMethodName().getString());
    }

    public ApexType getDefiningType() {
        return DEFINING_TYPE.get(this.getNd(), this.address);
    }
}
