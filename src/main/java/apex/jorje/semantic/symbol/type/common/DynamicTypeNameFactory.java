/*
 * Builds each dynamic type name twice from the same pieces, joined by dots for the Apex name and
 * by $ for the bytecode name.
 */
package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.compiler.Namespace;

/**
 * The names of the organisation's dynamic types: Visualforce components (Component.ns.name) and
 * flow interviews (Flow.Interview.name, or Flow.Interview.ns.name outside the default namespace).
 */
public final class DynamicTypeNameFactory {

    private DynamicTypeNameFactory() {
    }

    /**
     * Calls getGlobal without a check, so a null namespace throws NullPointerException here.
     */
    public static String createVfComponentApexName(Namespace namespace, String name) {
        return "Component." + namespace.getGlobal() + "." + name;
    }

    public static String createVfComponentBytecodeName(Namespace namespace, String name) {
        return "Component$" + namespace.getGlobal() + "$" + name;
    }

    public static String createFlowInterviewApexName(Namespace namespace, String name) {
        // Namespace.isEmptyOrNull guards the namespace segment, so unlike the component names, the
        // flow names accept a null namespace.
        return "Flow.Interview." + (Namespace.isEmptyOrNull(namespace) ? "" : namespace.getGlobal() + ".") + name;
    }

    public static String createFlowInterviewBytecodeName(Namespace namespace, String name) {
        return "Flow$Interview$" + (Namespace.isEmptyOrNull(namespace) ? "" : namespace.getGlobal() + "$") + name;
    }
}
