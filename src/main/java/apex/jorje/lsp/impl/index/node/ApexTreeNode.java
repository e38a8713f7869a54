package apex.jorje.lsp.impl.index.node;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.FieldOneToMany;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * A record with an optional parent record. The parent does not own it: deleting the parent only
 * clears the link, so subclasses keep explicit deletion unless they add an owner of their own.
 */
public abstract class ApexTreeNode extends NdNode {
    public static final StructDef<ApexTreeNode> type;
    static final FieldManyToOne<ApexTreeNode> PARENT;
    static final FieldOneToMany<ApexTreeNode> CHILDREN;

    static {
        // Abstract: no record has exactly this type. Subclasses append their fields after PARENT
        // and CHILDREN.
        type = StructDef.createAbstract(ApexTreeNode.class, NdNode.type);
        // PARENT and CHILDREN name each other. Setting the parent also puts this record into the
        // parent's children.
        PARENT = FieldManyToOne.create(ApexTreeNode.type, ApexTreeNode.CHILDREN);
        CHILDREN = FieldOneToMany.create(ApexTreeNode.type, ApexTreeNode.PARENT);
        ApexTreeNode.type.done();
    }

    public ApexTreeNode(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * A null parent makes a root.
     */
    protected ApexTreeNode(Nd nd, ApexTreeNode parent) {
        super(nd);
        PARENT.put(nd, this.address, parent);
    }
}
