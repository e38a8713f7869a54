/*
 * Stores one implements link as a record tying a class id to an interface id under the resource
 * file that declared it. The static block lays out the record's three links. The full constructor
 * writes all three, and the getters read the two type ids back from the record's address.
 */
package apex.jorje.lsp.impl.index.node;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * Records that a class implements an interface. It belongs to the file that declared the class,
 * so indexing that file again drops the links it made.
 */
public class ApexClassInterfaceJunction extends NdNode {
    public static final StructDef<ApexClassInterfaceJunction> type;
    static final FieldManyToOne<ApexResourceFile> FILE;
    static final FieldManyToOne<ApexTypeId> IMPLEMENTING_CLASS;
    static final FieldManyToOne<ApexTypeId> IMPLEMENTED_INTERFACE;

    static {
        // The links are added in this order and the layout is closed with done() before any record
        // is made.
        type = StructDef.create(ApexClassInterfaceJunction.class, NdNode.type);
        // createOwner makes the file own the junction, so deleting the file deletes it; the two
        // type links are plain references paired with the type id's interface and implementor
        // lists.
        FILE = FieldManyToOne.createOwner(ApexClassInterfaceJunction.type, ApexResourceFile.JUNCTIONS);
        IMPLEMENTING_CLASS = FieldManyToOne.create(ApexClassInterfaceJunction.type, ApexTypeId.INTERFACES);
        IMPLEMENTED_INTERFACE = FieldManyToOne.create(ApexClassInterfaceJunction.type, ApexTypeId.IMPLEMENTORS);
        ApexClassInterfaceJunction.type.done();
    }

    /**
     * Wraps a record already stored at the address and writes nothing.
     */
    public ApexClassInterfaceJunction(Nd nd, long address) {
        super(nd, address);
    }

    public ApexClassInterfaceJunction(Nd nd, ApexResourceFile file, ApexTypeId implementingClass,
            ApexTypeId implementedInterface) {
        super(nd);
        FILE.put(nd, this.address, file);
        IMPLEMENTING_CLASS.put(nd, this.address, implementingClass);
        IMPLEMENTED_INTERFACE.put(nd, this.address, implementedInterface);
    }

    public ApexTypeId getImplementingClass() {
        return IMPLEMENTING_CLASS.get(this.getNd(), this.address);
    }

    public ApexTypeId getImplementedInterface() {
        return IMPLEMENTED_INTERFACE.get(this.getNd(), this.address);
    }
}
