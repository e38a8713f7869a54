package apex.jorje.semantic.ast.member;

import apex.jorje.semantic.ast.statement.Statement;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;

/**
 * Makes the methods no source declares, such as property accessors.
 */
final class MethodFactory {

    private MethodFactory() {
    }

    static Method create(Property definingNode, StandardMethodInfo.Builder method, Statement body) {
        // The accessor takes the property's location, so its errors point at the property.
        return new Method(definingNode, definingNode.getLoc(), method, body);
    }
}
