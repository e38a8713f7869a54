/*
 * Defines one flow interview type, TestFlow, in the empty namespace, for use where no organisation
 * supplies flows.
 */
package apex.jorje.semantic.common;

import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.common.DynamicTypeNameFactory;

/**
 * Flow interview types known without the organisation.
 */
public final class TestFlowInterviewTypeInfos {
    /**
     * The Apex and bytecode names come from the same factory with the same namespace and flow
     * name, so the two names describe the same flow.
     */
    public static final StandardTypeInfoImpl TEST_FLOW = StandardTypeInfoImpl.builder()
            .setApexName(DynamicTypeNameFactory.createFlowInterviewApexName(Namespaces.EMPTY, "TestFlow"))
            .setBytecodeName(DynamicTypeNameFactory.createFlowInterviewBytecodeName(Namespaces.EMPTY, "TestFlow"))
            .setBasicType(BasicType.FLOW_INTERVIEW)
            .build();

    private TestFlowInterviewTypeInfos() {
    }
}
