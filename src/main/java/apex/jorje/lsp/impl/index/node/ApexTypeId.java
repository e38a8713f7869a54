/*
 * Identifies a type by its Apex name and bytecode name, both search keys, apart from any ApexType
 * that defines it, so methods, parameters and fields can point at it; getType is null when no
 * definition points here. Paired link fields supply the reverse lists: definitions, uses as a
 * return, parameter or field type, parent and children, and enclosing and enclosed types.
 * Interface implementation goes through ApexClassInterfaceJunction records, so one junction serves
 * both getInterfaces on the class and getImplementors on the interface. The records use the
 * store's standard reference counting.
 */
package apex.jorje.lsp.impl.index.node;

import apex.jorje.lsp.impl.index.ApexIndex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.db.IString;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.FieldOneToMany;
import org.eclipse.jdt.internal.core.nd.field.FieldSearchKey;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

public class ApexTypeId extends NdNode {
    public static final StructDef<ApexTypeId> type;
    public static final FieldSearchKey<ApexIndex> APEX_NAME;
    public static final FieldSearchKey<ApexIndex> BYTECODE_NAME;
    public static final FieldSearchKey<ApexIndex> APEX_NAMESPACE;
    /**
     * The reverse list of ApexType records that name this id; getType reads only its first entry.
     */
    static final FieldOneToMany<ApexType> TYPE;
    static final FieldOneToMany<ApexMethodParameter> USED_AS_METHOD_PARAMETER;
    static final FieldOneToMany<ApexMethod> USED_AS_RETURN_TYPE;
    static final FieldOneToMany<ApexField> USED_AS_FIELD_TYPE;
    /**
     * Paired with CHILDREN, so setting a parent adds this id to the parent's getChildren list.
     */
    static final FieldManyToOne<ApexTypeId> PARENT;
    static final FieldOneToMany<ApexClassInterfaceJunction> INTERFACES;
    static final FieldOneToMany<ApexTypeId> CHILDREN;
    static final FieldOneToMany<ApexClassInterfaceJunction> IMPLEMENTORS;
    static final FieldManyToOne<ApexTypeId> ENCLOSING_TYPE;
    static final FieldOneToMany<ApexTypeId> ENCLOSED_TYPES;

    static {
        type = StructDef.create(ApexTypeId.class, NdNode.type);
        APEX_NAME = FieldSearchKey.create(ApexTypeId.type, ApexIndex.TYPES_BY_APEX_NAME);
        BYTECODE_NAME = FieldSearchKey.create(ApexTypeId.type, ApexIndex.TYPES_BY_BYTECODE_NAME);
        APEX_NAMESPACE = FieldSearchKey.create(ApexTypeId.type, ApexIndex.NAMESPACES);
        TYPE = FieldOneToMany.create(ApexTypeId.type, ApexType.TYPE_ID);
        USED_AS_METHOD_PARAMETER = FieldOneToMany.create(ApexTypeId.type, ApexMethodParameter.ARGUMENT_TYPE_ID);
        USED_AS_RETURN_TYPE = FieldOneToMany.create(ApexTypeId.type, ApexMethod.RETURN_TYPE);
        USED_AS_FIELD_TYPE = FieldOneToMany.create(ApexTypeId.type, ApexField.TYPE);
        PARENT = FieldManyToOne.create(ApexTypeId.type, ApexTypeId.CHILDREN);
        INTERFACES = FieldOneToMany.create(ApexTypeId.type, ApexClassInterfaceJunction.IMPLEMENTING_CLASS);
        CHILDREN = FieldOneToMany.create(ApexTypeId.type, ApexTypeId.PARENT);
        IMPLEMENTORS = FieldOneToMany.create(ApexTypeId.type, ApexClassInterfaceJunction.IMPLEMENTED_INTERFACE);
        ENCLOSING_TYPE = FieldManyToOne.create(ApexTypeId.type, ApexTypeId.ENCLOSED_TYPES);
        ENCLOSED_TYPES = FieldOneToMany.create(ApexTypeId.type, ApexTypeId.ENCLOSING_TYPE);
        ApexTypeId.type.useStandardRefCounting().done();
    }

    public ApexTypeId(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * Both search keys are set at creation, and there are no setters for them, so a different name
     * needs a new record.
     */
    public ApexTypeId(Nd nd, String apexName, String bytecodeName) {
        super(nd);
        ApexTypeId.APEX_NAME.put(nd, this.address, apexName);
        ApexTypeId.BYTECODE_NAME.put(nd, this.address, bytecodeName);
    }

    public IString getApexName() {
        return ApexTypeId.APEX_NAME.get(this.getNd(), this.address);
    }

    public IString getBytecodeName() {
        return ApexTypeId.BYTECODE_NAME.get(this.getNd(), this.address);
    }

    /**
     * The namespace is its own search key in the NAMESPACES index and is written only by
     * setApexNamespace.
     */
    public IString getApexNamespace() {
        return ApexTypeId.APEX_NAMESPACE.get(this.getNd(), this.address);
    }

    public void setApexNamespace(String apexNamespace) {
        ApexTypeId.APEX_NAMESPACE.put(this.getNd(), this.address, apexNamespace);
    }

    public ApexTypeId getParent() {
        return ApexTypeId.PARENT.get(this.getNd(), this.address);
    }

    public void setParent(ApexTypeId parentId) {
        ApexTypeId.PARENT.put(this.getNd(), this.address, parentId);
    }

    /**
     * Builds a fresh list on each call by following every junction in which this id is the
     * implementing class to its implemented interface; editing the returned list changes nothing
     * in the store.
     */
    public List<ApexTypeId> getInterfaces() {
        final List<ApexTypeId> interfaces = new ArrayList<>();
        final List<ApexClassInterfaceJunction> junctions = ApexTypeId.INTERFACES.asList(this.getNd(), this.address);
        for (final ApexClassInterfaceJunction junction : junctions) {
            interfaces.add(junction.getImplementedInterface());
        }
        return interfaces;
    }

    /**
     * Each call creates a new junction attached to resourceFile, so adding the same interface
     * twice makes it appear twice in getInterfaces.
     */
    public void addInterface(ApexResourceFile resourceFile, ApexTypeId interfaceId) {
        new ApexClassInterfaceJunction(this.getNd(), resourceFile, this, interfaceId);
    }

    public List<ApexTypeId> getChildren() {
        return ApexTypeId.CHILDREN.asList(this.getNd(), this.address);
    }

    /**
     * The mirror of getInterfaces: it follows junctions in which this id is the implemented
     * interface back to each implementing class.
     */
    public List<ApexTypeId> getImplementors() {
        final List<ApexTypeId> implementors = new ArrayList<>();
        final List<ApexClassInterfaceJunction> junctions = ApexTypeId.IMPLEMENTORS.asList(this.getNd(), this.address);
        for (final ApexClassInterfaceJunction junction : junctions) {
            implementors.add(junction.getImplementingClass());
        }
        return implementors;
    }

    /**
     * Returns the first definition, or null when none points here; if several ApexType records
     * share this id, the others are ignored.
     */
    public ApexType getType() {
        List<ApexType> types = ApexTypeId.TYPE.asList(this.getNd(), this.address);
        return types.isEmpty() ? null : types.get(0);
    }

    public ApexTypeId getEnclosingType() {
        return ApexTypeId.ENCLOSING_TYPE.get(this.getNd(), this.address);
    }

    public final void setEnclosingType(ApexTypeId enclosingId) {
        ApexTypeId.ENCLOSING_TYPE.put(this.getNd(), this.address, enclosingId);
    }

    public List<ApexMethod> getUsedAsMethodReturnType() {
        return ApexTypeId.USED_AS_RETURN_TYPE.asList(this.getNd(), this.address);
    }

    public List<ApexMethodParameter> getUsedAsMethodParameter() {
        return ApexTypeId.USED_AS_METHOD_PARAMETER.asList(this.getNd(), this.address);
    }
}
