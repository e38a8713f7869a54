package apex.jorje.semantic.common.util;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.Version;

/**
 * The version a node or an emitted type was compiled with: that of the code unit of its defining
 * type, or the current version when there is none.
 */
public final class VersionUtil {

    private VersionUtil() {
    }

    /**
     * The node may have no defining type; the private get returns CURRENT in that case.
     */
    public static Version get(AstNode node) {
        return get(node.getDefiningType());
    }

    public static Version get(Emitter emitter) {
        return get(emitter.getType());
    }

    private static Version get(TypeInfo type) {
        // A missing type and a type without code unit details both give Version.CURRENT rather
        // than failing.
        return type == null || type.getCodeUnitDetails() == null ? Version.CURRENT : type.getCodeUnitDetails().getVersion();
    }
}
