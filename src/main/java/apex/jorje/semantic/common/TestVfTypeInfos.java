/*
 * Defines two Visualforce component types in the apex namespace, outputText and pageBlock, each
 * made with its own Namespaces.create call.
 */
package apex.jorje.semantic.common;

import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.type.VfComponentTypeInfo;

/**
 * Visualforce component types known without the organisation.
 */
public final class TestVfTypeInfos {
    public static final VfComponentTypeInfo APEX_OUTPUT_TEXT = VfComponentTypeInfo.create(Namespaces.create("apex"),
            "outputText");
    public static final VfComponentTypeInfo APEX_PAGE_BLOCK = VfComponentTypeInfo.create(Namespaces.create("apex"),
            "pageBlock");

    private TestVfTypeInfos() {
    }
}
