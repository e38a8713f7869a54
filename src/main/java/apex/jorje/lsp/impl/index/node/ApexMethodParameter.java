/*
 * Stores one parameter of an indexed method as a record holding its owning method, its name and a
 * link to its type id. The full constructor writes all three once, and the two getters read the
 * name and type back.
 */
package apex.jorje.lsp.impl.index.node;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.NdNode;
import org.eclipse.jdt.internal.core.nd.db.IString;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.FieldString;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * One parameter of an indexed method, in declaration order; it is deleted with the method.
 */
public class ApexMethodParameter extends NdNode {
    public static final StructDef<ApexMethodParameter> type;
    static final FieldManyToOne<ApexMethod> OWNER;
    static final FieldManyToOne<ApexTypeId> ARGUMENT_TYPE_ID;
    private static final FieldString NAME;

    static {
        type = StructDef.create(ApexMethodParameter.class, NdNode.type);
        // The method owns the parameter, while the type link is a plain reference listed among the
        // type id's uses as a method parameter.
        OWNER = FieldManyToOne.createOwner(ApexMethodParameter.type, ApexMethod.PARAMETERS);
        ARGUMENT_TYPE_ID = FieldManyToOne.create(ApexMethodParameter.type, ApexTypeId.USED_AS_METHOD_PARAMETER);
        NAME = ApexMethodParameter.type.addString();
        ApexMethodParameter.type.done();
    }

    public ApexMethodParameter(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * Writes owner, name and type together; with no setters, a parameter stays as created.
     */
    public ApexMethodParameter(ApexMethod owner, String name, ApexTypeId argumentType) {
        super(owner.getNd());
        OWNER.put(this.getNd(), this.address, owner);
        NAME.put(this.getNd(), this.address, name);
        ARGUMENT_TYPE_ID.put(this.getNd(), this.address, argumentType);
    }

    public IString getName() {
        return NAME.get(this.getNd(), this.address);
    }

    public ApexTypeId getArgumentType() {
        return ARGUMENT_TYPE_ID.get(this.getNd(), this.address);
    }
}
